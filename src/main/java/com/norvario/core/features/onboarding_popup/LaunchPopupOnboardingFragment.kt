/*
 * Shows the manifest's launch popups one at a time, reusing the popup views of OnboardingFragment.
 * The button on each popup moves index forward and runs onViewInflated again to bind the next one.
 * After the last popup it caches hasShown and asks ManifestActivity to proceed.
 */
package com.norvario.core.features.onboarding_popup

import com.norvario.core.base.BaseFragment
import com.norvario.core.base.BaseFragment.withArgs
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.PopupObject
import com.norvario.core.utility.OCVArgs

/**
 * Shows the manifest's launch popups one after another, leaving out show-once ones already seen,
 * then remembers they were shown and continues to the app.
 */
class LaunchPopupOnboardingFragment : OnboardingFragment() {
    /**
     * This is the position in the filtered list, not in the raw "popups" argument.
     */
    private var index = 0

    override fun onViewInflated() {
        val hasShown = mAct.transactionCoordinator.load("OnboardingLaunchPopup", "hasShown") == true
        // "normal" popups are never shown here. Show-once popups are left out only after a run has
        // completed. Because hasShown is written only at the end, every re-run within one pass
        // filters to the same list.
        val popups = (arguments["popups"] as List<PopupObject>).filter { it.popupType != "normal" && !(hasShown && it.popupShowOnce) }
        // For example, with three popups after filtering, the button runs at index 0, 1 and 2, and
        // the third press caches the flag and proceeds.
        showPopup(popups[index]) {
            if (index + 1 < popups.size) {
                index++
                onViewInflated()
            } else {
                mAct.transactionCoordinator.cache("OnboardingLaunchPopup", "hasShown", true)
                (mAct as ManifestActivity).proceedFromLaunchPopup()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = withArgs(LaunchPopupOnboardingFragment(), args, activity)
    }
}
