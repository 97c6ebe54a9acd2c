/*
 * Loads the URL in the "feed" argument, reads its "content" field and shows it as HTML in a single
 * text view, with analytics logged on open.
 */
package com.norvario.core.features.page

import android.text.Html
import android.view.View
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.OCVArgs
import org.json.JSONObject

/**
 * A page of text: the "feed" argument is a JSON document whose "content" is the page's HTML.
 */
class PageFragment : OCVFragment() {

    override fun setLayoutID() {
        layoutID = R.layout.text_frag
    }

    override fun onViewInflated() {
        AnalyticsManager.openFeature(arguments["analyticsID"] as String?)
        mAct.startLoading()
        mAct.apiCoordinator.GET(arguments["feed"] as String, object : ReturnDelegate<String> {
            override fun receive(value: String) {
                mAct.stopLoading()
                // The reply can arrive after the view is gone, so nothing is drawn then, though
                // the spinner is still stopped.
                if (view == null) return
                val content = try {
                    // A missing "content" key gives an empty page. A body that is not a JSON
                    // object throws here and shows the fallback text instead.
                    JSONObject(value).optString("content")
                } catch (e: Exception) {
                    "This page could not be read."
                }
                findViewById<TextView>(R.id.text_content).text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
            }

            override fun error(error: String?) {
                mAct.stopLoading()
                if (view == null) return
                findViewById<TextView>(R.id.text_content).text = "This page could not be loaded. Please check your internet connection."
            }
        })
    }

    override fun onClick(view: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = withArgs(PageFragment(), args, activity)
    }
}
