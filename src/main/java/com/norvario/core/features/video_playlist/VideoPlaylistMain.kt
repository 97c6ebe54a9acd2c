/*
 * Hosts the video playlist as a Compose UI inside a fragment. It builds a ComposeView, gets a
 * VideoPlaylistViewModel keyed by the "url" argument, and uses the nav state to choose between the
 * playlist screen and the full video screen. The playlist screen adds a mini player row once the
 * view model holds a player. Back presses undo the video screen's changes to the toolbar and
 * orientation. Pause and resume remember whether playback was running so it can restart, and final
 * exit or destroy releases the player.
 */
package com.norvario.core.features.video_playlist

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.MarqueeText
import com.norvario.core.utility.OCVArgs

class VideoPlaylistMain : OCVFragment() {

    /**
     * Assigned only inside the composition, so it stays null until the content first composes; the
     * lifecycle callbacks use safe calls because they can run before or without that assignment.
     */
    var vm: VideoPlaylistViewModel? = null
    /**
     * Read during composition, so changing it recomposes the content; any value other than
     * "videoScreen" renders the playlist branch. It is handed to VideoPlaylistScreen, which can
     * switch it.
     */
    var nav = mutableStateOf("playlistScreen")

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The args travel in the fragment's bundle under "args", and the coordinator activity
            // is stored on the new instance before it is returned.
            return VideoPlaylistMain().apply {
                setCoordinatorAct(activity)
                val bundle = Bundle()
                bundle.putSerializable("args", args)
                setArguments(bundle)
            }
        }
    }

    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onClick(view: View?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        setHasOptionsMenu(true)
        val comp = ComposeView(requireContext())
        mAct.startLoading()
        // Ties disposal of the composition to the destruction of the view tree's lifecycle owner
        // rather than to detaching the view from its window.
        comp.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        comp.setContent {
            // The raw id may be null and is passed to the factory as is, while the key below falls
            // back to "VideoPlaylistView" when "url" is absent or not a String.
            val videoPlaylistID: String? = arguments?.get("url") as String?
            val videoPlaylistRegKey = (arguments?.get("url") as? String) ?: "VideoPlaylistView"
            // viewModel returns the instance already stored under this key when one exists, so the
            // factory lambda runs only on first creation for a given playlist id.
            vm = viewModel(
                key = videoPlaylistRegKey,factory =
                viewModelProviderFactoryOf { createVideoPlaylistViewModel(this@VideoPlaylistMain,
                    videoPlaylistID) })

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                //Main playlist UI with video player
                if(nav.value != "videoScreen"){
                    // Requires currentVid to be non-null once the view model exists, otherwise the
                    // !! throws during composition.
                    VideoPlaylistScreen(comp.context,mAct as ManifestActivity,vm!!,vm?.currentVid!!,nav)
                }else{
                    //Next, if we've started playing a video
                    (mAct as ManifestActivity).silenceBack = true
                    mAct.findViewById<View>(R.id.toolbar_root).visibility = View.GONE
                    mAct.requestedOrientation =ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    arguments!!["toolbar"] = false
                    VideoScreen(vm!!)
                }

                //Once we have the exoPlayer loaded, add the mini player for it
                if(nav.value != "videoScreen" && vm?.exoPlayer?.value != null){
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .background(Color.White)
                            .padding(horizontal = 25.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        //Small mini video player
                        Box(
                            modifier = Modifier.size(100.dp)
                                .clickable{
                                    onMiniPlayerClicked(this@VideoPlaylistMain)
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            MiniVideoPlayer(vm!!.exoPlayer?.value!!)
                        }

                        //Title
                        BasicSpacer(width = 15)
                        // An empty title is shown when there is no current video.
                        val vidTitle = vm!!.currentVid.value?.title ?: ""
                        MarqueeText(
                            text = vidTitle,
                            fontSize = 12,
                            modifier = Modifier.weight(1f).clickable{
                                onTitleClicked(this@VideoPlaylistMain)
                            }.semantics {
                                role = Role.Button
                            }
                        )

                        //Play button
                        BasicSpacer(width = 15)
                        // Remembered once, so the icon reflects the state the player is asked to
                        // be in (playWhenReady) only at first composition; afterwards it changes
                        // only through onPlayButtonClicked, which receives this state.
                        val playBtnImage = remember {
                            mutableStateOf(
                                if(vm!!.exoPlayer?.value?.playWhenReady ?: false) {
                                    R.drawable.pause
                                } else {
                                    R.drawable.play
                                }
                            )
                        }
                        Image(
                            painter = painterResource(id = playBtnImage.value),
                            contentDescription = "Play Button",
                            modifier = Modifier
                                .size(25.dp)
                                .clickable {
                                    // Receives the remembered icon state so the handler can flip
                                    // it along with playback.
                                    onPlayButtonClicked(this@VideoPlaylistMain,playBtnImage)
                                },
                            colorFilter = ColorFilter.tint(Color.Black)
                        )
                    }
                }

            }
        }
        return comp
    }

    override fun onBackPressed(): Boolean {
        // On the video screen this restores portrait orientation and the toolbar, then sets nav to
        // a value other than "videoScreen". The next composition therefore shows the playlist
        // again, and false is returned. Otherwise the event goes to the activity and true is
        // returned.
        return if(nav.value=="videoScreen"){
            mAct.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            arguments!!["toolbar"] = true
            mAct.findViewById<View>(R.id.toolbar_root).visibility = View.VISIBLE
            nav.value = "videoPlaylistScreen"
            false
        } else {
            (mAct as ManifestActivity).silenceBack = false
            vm?.releaseAll()
            mAct.onBackPressed()
            true
        }
    }

    override fun onResume() {
        // Restarts playback only when onPause paused it and the player still exists. The flag is
        // then cleared, so a later resume without such a pause leaves playback alone.
        if(vm?.wasPlayingBeforeOnPause?.value == true && vm?.exoPlayer?.value != null){
            vm?.playVid()
            vm?.wasPlayingBeforeOnPause?.value = false
        }
        // With no player instance, releaseAll is still called so the view model drops whatever
        // else it holds.
        if(vm?.exoPlayer?.value == null){
            vm?.releaseAll()
        }
        super.onResume()
    }

    override fun onPause() {
        // The flag is set only when the player is actually playing, so a video the user had paused
        // stays paused after resume.
        if(vm?.exoPlayer?.value?.isPlaying == true){
            vm?.exoPlayer?.value?.pause()
            vm?.wasPlayingBeforeOnPause?.value = true
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Pauses before releasing, and resets portrait orientation because the video screen may
        // have left it on sensor.
        vm?.exoPlayer?.value?.pause()
        vm?.releaseAll()
        mAct.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onDestroy()
    }

}
