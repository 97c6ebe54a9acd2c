/*
 * Holds a video playlist's state as Compose state: the videos loaded from a feed when the view
 * model is made, the selected video, and one ExoPlayer made lazily. The player's media requests go
 * through APICoordinator.redirect. selectVid makes the player on first use and swaps its media
 * item. releaseAll, also run from onCleared, frees the player and clears the state, so the next
 * selection builds a new one. Top-level helpers create the view model and route the fragment's
 * mini player, title and play button taps.
 */
package com.norvario.core.features.video_playlist

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.ResolvingDataSource
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.parsers.AudioPlaylistController
import com.norvario.core.transactions.ReturnDelegate
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A video playlist: its videos from the feed, the one chosen, and the player playing it.
 */
class VideoPlaylistViewModel(val mAct: ManifestActivity, feedURL: String?) : ViewModel() {
    val videos = mutableStateOf<List<AudioVideoFileData>>(listOf())
    val currentVid = mutableStateOf<AudioVideoFileData?>(null)
    val exoPlayer = mutableStateOf<ExoPlayer?>(null)
    val wasPlayingBeforeOnPause = mutableStateOf(false)

    init {
        // Without a feed url no download starts and the list stays empty.
        if (feedURL != null) {
            AudioPlaylistController(mAct).download(feedURL, object : ReturnDelegate<List<AudioVideoFileData>?> {
                override fun receive(value: List<AudioVideoFileData>?) {
                    // A null result becomes an empty list, so the screens never read null.
                    videos.value = value ?: listOf()
                }

                override fun error(error: String?) {
                    mAct.displayToast("Could not load the videos. Please check your internet connection.")
                }
            })
        }
    }

    /**
     * Plays the video, in the playlist's player, made on first use.
     */
    fun selectVid(video: AudioVideoFileData) {
        currentVid.value = video
        val player = exoPlayer.value ?: ExoPlayer.Builder(mAct)
            .setMediaSourceFactory(DefaultMediaSourceFactory(ResolvingDataSource.Factory(DefaultDataSource.Factory(mAct)) { spec ->
                // media goes where the app's HTTP client sends its requests
                val url = spec.uri.toString().toHttpUrlOrNull()
                // A uri that is not an http or https url, such as a local file, passes through
                // unchanged. Any other request goes to the url that APICoordinator.redirect
                // returns.
                if (url == null) spec else spec.withUri(Uri.parse(APICoordinator.redirect(url).toString()))
            }))
            .build()
            .also { exoPlayer.value = it }
        // Setting a new media item replaces what was playing, so choosing another video switches
        // without making a new player.
        player.setMediaItem(MediaItem.fromUri(video.url))
        player.prepare()
        player.play()
    }

    fun playVid() {
        exoPlayer.value?.play()
    }

    fun releaseAll() {
        exoPlayer.value?.release()
        // Clearing the state after release makes the next selectVid build a fresh player instead
        // of reusing the released one.
        exoPlayer.value = null
    }

    override fun onCleared() {
        releaseAll()
    }
}

fun createVideoPlaylistViewModel(fragment: VideoPlaylistMain, url: String?) = VideoPlaylistViewModel(fragment.mAct as ManifestActivity, url)

fun onMiniPlayerClicked(fragment: VideoPlaylistMain) {
    fragment.nav.value = "videoScreen"
}

fun onTitleClicked(fragment: VideoPlaylistMain) = onMiniPlayerClicked(fragment)

/**
 * Pauses or plays the mini player's video and shows the other button.
 */
fun onPlayButtonClicked(fragment: VideoPlaylistMain, iconState: MutableState<Int>) {
    // With no view model or no player yet, the tap does nothing.
    val player = fragment.vm?.exoPlayer?.value ?: return
    // playWhenReady decides the case, so a video that is still buffering counts as playing and
    // gets paused.
    if (player.playWhenReady) {
        player.pause()
        iconState.value = R.drawable.play
    } else {
        player.play()
        iconState.value = R.drawable.pause
    }
}
