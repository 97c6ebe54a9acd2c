/*
 * Fetches the app's push history from the push server as a JSON array and adds one tappable text
 * row per push to the list container. Tapping a row opens a dialog with the push's title and
 * message. The push whose pushID matches the "pushID" argument opens in that dialog as the list is
 * built, so a push that was just tapped opens directly.
 */
package com.norvario.core.features.push_3

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.OCVArgs
import org.json.JSONArray

/**
 * The app's past pushes, newest first; the push named by the "pushID" argument opens at once.
 */
class PushHistoryFragment : OCVFragment() {

    override fun setLayoutID() {
        layoutID = R.layout.list_frag
    }

    override fun onViewInflated() {
        header = "Notifications"
        AnalyticsManager.openFeature(arguments["analyticsID"] as String? ?: "pushHistory")
        mAct.startLoading()
        // The path ends in this app's id from resources, for example push/history/<app_id>.
        mAct.apiCoordinator.GET(Push3Handler.PUSH_URL + "push/history/" + getString(R.string.app_id), object : ReturnDelegate<String> {
            override fun receive(value: String) {
                mAct.stopLoading()
                if (view == null) return
                val list = findViewById<LinearLayout>(R.id.list_container)
                val pushes = JSONArray(value)
                for (i in 0 until pushes.length()) {
                    val push = pushes.getJSONObject(i)
                    val title = push.optString("title")
                    val message = push.optString("message")
                    val row = TextView(mAct)
                    // Each row has three lines: title, message and date. optString shows a missing
                    // field as an empty line.
                    row.text = "$title\n$message\n${push.optString("date")}"
                    row.setPadding(mAct.getDP(16), mAct.getDP(12), mAct.getDP(16), mAct.getDP(12))
                    // Each dialog gets a new TextView from messageView, because a view can have
                    // only one parent and so cannot be shared across dialogs.
                    row.setOnClickListener { OCVDialog.createDialog(mAct, title, messageView(message)) }
                    list.addView(row)
                    // optString returns "" for a missing pushID, and that never equals a null
                    // argument, so without a "pushID" argument no dialog opens by itself.
                    if (push.optString("pushID") == arguments["pushID"]) OCVDialog.createDialog(mAct, title, messageView(message))
                }
                // An empty array leaves the list blank and only shows this toast.
                if (pushes.length() == 0) mAct.displayToast("There are no notifications yet.")
            }

            override fun error(error: String?) {
                mAct.stopLoading()
                mAct.displayToast("Could not load notifications. Please check your internet connection.")
            }
        })
    }

    private fun messageView(message: String): View {
        val text = TextView(mAct)
        text.text = message
        text.setPadding(mAct.getDP(24), mAct.getDP(12), mAct.getDP(24), 0)
        return text
    }

    override fun onClick(view: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(activity: CoordinatorActivity, args: OCVArgs): BaseFragment = withArgs(PushHistoryFragment(), args, activity)
    }
}
