/*
 * Shows the error log of the app's last session as plain text, read once from OCVLog when the view
 * is inflated. An empty log shows a fixed notice instead.
 */
package com.norvario.core.features.settings

import android.view.View
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.error.OCVLog
import com.norvario.core.utility.OCVArgs

/**
 * The errors logged in the app's last session.
 */
class LogFragment : OCVFragment() {

    override fun setLayoutID() {
        layoutID = R.layout.text_frag
    }

    override fun onViewInflated() {
        header = "Last Session Log"
        val log = OCVLog.lastSession()
        findViewById<TextView>(R.id.text_content).text = log.ifEmpty { "The last session logged no errors." }
    }

    override fun onClick(view: View?) {}

    companion object {
        /**
         * Null args become an empty OCVArgs, so callers without arguments can pass null.
         */
        @JvmStatic
        fun newInstance(activity: CoordinatorActivity, args: OCVArgs?): BaseFragment = withArgs(LogFragment(), args ?: OCVArgs(), activity)
    }
}
