/*
 * Shows a single popup from the "popupObject" argument and provides showPopup, which binds a popup
 * to the shared layout and runs a given action when its button is pressed. When
 * "showForcedUpdatePopup" is true, back presses are silenced and the button only opens this
 * package's store page, so the app never goes past the popup. Otherwise the button calls
 * proceedFromLaunchPopup. LaunchPopupOnboardingFragment reuses showPopup to step through several
 * popups.
 */
package com.norvario.core.features.onboarding_popup

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.PopupObject
import com.norvario.core.utility.OCVArgs

/**
 * Shows one popup full screen. The forced update popup sends the user to the store page and keeps
 * the app from going past it; any other popup continues to the app.
 */
open class OnboardingFragment : OCVFragment() {

    override fun setLayoutID() {
        layoutID = R.layout.onboarding_frag
    }

    override fun onViewInflated() {
        val forcedUpdate = arguments["showForcedUpdatePopup"] == true
        // Back is silenced before the popup is drawn, so the user cannot leave an update popup
        // that has no way forward.
        if (forcedUpdate) (mAct as ManifestActivity).silenceBack = true
        showPopup(arguments["popupObject"] as PopupObject) {
            if (forcedUpdate)
                // This only opens the listing and leaves the popup on screen, so the user can
                // press again after returning.
                mAct.transactionCoordinator.openLink("https://play.google.com/store/apps/details?id=" + mAct.packageName)
            else
                (mAct as ManifestActivity).proceedFromLaunchPopup()
        }
    }

    protected fun showPopup(popup: PopupObject, onButton: () -> Unit) {
        // The background keeps the layout's own colour when the hex is null or empty.
        if (!popup.backgroundHex.isNullOrEmpty()) requireView().setBackgroundColor(Color.parseColor(popup.backgroundHex))
        val image = findViewById<ImageView>(R.id.onboarding_image)
        // A popup image that ManifestResourceRunner cannot resolve, or a runner that is not
        // available, hides the image view entirely.
        val icon = ManifestResourceRunner.getInstance(mAct)?.getMenuIcon(popup.image)
        image.visibility = if (icon == null) View.GONE else View.VISIBLE
        image.setImageDrawable(icon)
        findViewById<TextView>(R.id.onboarding_title).text = popup.title ?: ""
        findViewById<TextView>(R.id.onboarding_message).text = popup.message ?: ""
        val button = findViewById<Button>(R.id.onboarding_button)
        button.text = popup.buttonText ?: "Continue"
        button.setBackgroundColor(mAct.appColor)
        button.setTextColor(Color.WHITE)
        // Setting the listener replaces the previous one, so rebinding the same button for the
        // next popup does not stack actions.
        button.setOnClickListener { onButton() }
    }

    override fun onClick(view: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = withArgs(OnboardingFragment(), args, activity)
    }
}
