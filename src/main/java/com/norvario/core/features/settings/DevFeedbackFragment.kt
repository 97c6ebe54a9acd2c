/*
 * Collects a problem description and an email address and sends them as one POST, together with
 * the app id, manifest key, version, device and the last session's log. The send button's
 * listener, set in onViewInflated, starts the request. A loading indicator stays up until one of
 * the delegate's callbacks stops it, and success closes the form by going back.
 */
package com.norvario.core.features.settings

import android.os.Build
import android.util.Pair
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.error.OCVLog
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

/**
 * The diagnostic report form: the user's message and email go to the development team with the
 * app's version, the device and the last session's log.
 */
class DevFeedbackFragment : OCVFragment() {

    override fun setLayoutID() {
        layoutID = R.layout.dev_feedback_frag
    }

    override fun onViewInflated() {
        header = "Diagnostic Report"
        findViewById<Button>(R.id.feedback_send).setOnClickListener { send() }
    }

    private fun send() {
        val message = findViewById<EditText>(R.id.feedback_message).text.toString()
        // Only the message is required. A blank or whitespace-only message stops here with a toast
        // and no request, while the email is sent as typed, even when empty.
        if (message.isBlank()) {
            mAct.displayToast("Please describe the problem first.")
            return
        }
        // The version is sent as name and code in the form "name (code)", for example "2.3.1
        // (45)".
        val packageInfo = mAct.packageManager.getPackageInfo(mAct.packageName, 0)
        mAct.startLoading()
        // The pairs after the delegate become the request's fields: the app id, the manifest key,
        // the version, the device as manufacturer, model and Android release, the email, the
        // message and OCVLog's last session log.
        mAct.apiCoordinator.POST("https://api.appvendor.example/", "apps/diagnostic/report", object : ReturnDelegate<String> {
            override fun receive(value: String) {
                mAct.stopLoading()
                mAct.displayToast("Thank you! Your report was sent.")
                // Going back closes the form only after the report is accepted. On error the form
                // stays open with its text, so the user can try again.
                mAct.onBackPressed()
            }

            override fun error(error: String?) {
                mAct.stopLoading()
                mAct.displayToast("Your report could not be sent. Please try again later.")
            }
        },
            Pair("app", getString(R.string.app_id)),
            Pair("manifest", mAct.manifestKey),
            Pair("version", packageInfo.versionName + " (" + packageInfo.versionCode + ")"),
            Pair("device", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE),
            Pair("email", findViewById<EditText>(R.id.feedback_email).text.toString()),
            Pair("message", message),
            Pair("log", OCVLog.lastSession())
        )
    }

    /**
     * Clicks are handled by the send button's own listener, so this callback does nothing.
     */
    override fun onClick(view: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(activity: CoordinatorActivity, args: OCVArgs): BaseFragment = withArgs(DevFeedbackFragment(), args, activity)
    }
}
