/*
 * Maps a manifest feature to the fragment for its type and opens it through the activity's
 * fragment coordinator. getFragmentFromFeature builds the arguments every screen gets. runFeature
 * first logs the opening to analytics, and runFeatureFromPush logs the push id and then does the
 * same. One instance is shared and rebuilt whenever it is asked for with a different activity.
 */
package com.norvario.core.manifest.runners

import android.util.Log
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.features.audio_playlist.AudioPlaylistMain
import com.norvario.core.features.page.PageFragment
import com.norvario.core.features.push_3.PushHistoryFragment
import com.norvario.core.features.settings.SettingsFragment
import com.norvario.core.features.video_playlist.VideoPlaylistMain
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/**
 * Turns a manifest feature into its screen, by the feature's type.
 */
class ManifestActionRunner private constructor(private val mAct: CoordinatorActivity) {

    /**
     * The screen for the feature, opened with its title, url, subtypes and analytics name; null
     * for no feature or a type the app does not have.
     */
    fun getFragmentFromFeature(feature: FeatureObject?, manifest: MainManifestFeed?, toolbar: Boolean): BaseFragment? {
        if (feature == null) return null
        // The feature's url goes in under both "url" and "feed". Subtypes are copied into an
        // ArrayList, which is Serializable, or left null.
        val args = OCVArgs(
            SerialPair("title", feature.title),
            SerialPair("url", feature.url),
            SerialPair("feed", feature.url),
            SerialPair("subtypes", feature.subtypes?.let { ArrayList(it) }),
            SerialPair("analyticsID", feature.analyticsName),
            SerialPair("toolbar", toolbar)
        )
        // Types match exactly, case included, so for example "Page" or a missing type gives null.
        return when (feature.type) {
            "audioPlaylist" -> AudioPlaylistMain.newInstance(args, mAct)
            "videoPlaylist" -> VideoPlaylistMain.newInstance(args, mAct)
            "settings" -> SettingsFragment.newInstance(args, mAct)
            "page" -> PageFragment.newInstance(args, mAct)
            "pushHistory" -> PushHistoryFragment.newInstance(mAct, args)
            else -> null
        }
    }

    fun runFeature(manifest: MainManifestFeed?, feature: FeatureObject?) {
        // The analytics name falls back to the title. The event is logged even when the feature is
        // null or its type yields no screen.
        AnalyticsManager.openFeature(feature?.analyticsName ?: feature?.title)
        mAct.fragmentCoordinator.newFragment(getFragmentFromFeature(feature, manifest, true))
    }

    fun runFeatureFromPush(manifest: MainManifestFeed?, feature: FeatureObject?, pushID: String?) {
        Log.i("ManifestActionRunner", "feature opened from push $pushID")
        runFeature(manifest, feature)
    }

    companion object {
        private var instance: ManifestActionRunner? = null

        fun getInstance(act: CoordinatorActivity): ManifestActionRunner {
            // Activities are compared by identity. Asking with another activity replaces the
            // runner, so it holds only the latest activity.
            if (instance?.mAct !== act) instance = ManifestActionRunner(act)
            return instance!!
        }
    }
}
