/*
 * Compose screens for a video playlist driven by VideoPlaylistViewModel: a list whose taps call
 * selectVid, a full-screen player view, and a mini player without controls. The list and both
 * views read the view model's exoPlayer state, so they show the player the view model makes on the
 * first selection. The list also reads the caller's currentVid to mark the video that is playing.
 */
package com.norvario.core.features.video_playlist

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData

/**
 * The playlist's videos; a tap plays one in the mini player, the playing one is in bold.
 */
@Composable
fun VideoPlaylistScreen(
    context: Context,
    mAct: ManifestActivity,
    vm: VideoPlaylistViewModel,
    currentVid: MutableState<AudioVideoFileData?>,
    nav: MutableState<String>
) {
    // While a player exists the list takes 85% of the available height instead of all of it.
    // Because the list reads exoPlayer, the first selection shrinks it.
    LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(if (vm.exoPlayer.value != null) 0.85f else 1f)) {
        items(vm.videos.value) { video ->
            Row(
                Modifier.fillMaxWidth().clickable { vm.selectVid(video) }.padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = video.imageURL,
                    contentDescription = "Video Image",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(80.dp, 45.dp).background(Color.Black)
                )
                BasicSpacer(width = 15)
                // A title is bold when its url equals the current video's url. With no current
                // video nothing matches, so every title is normal.
                Text(
                    video.title,
                    fontSize = 16.sp,
                    color = Color.Black,
                    fontWeight = if (video.url == currentVid.value?.url) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * The chosen video full screen, with the player's controls.
 */
@Composable
fun VideoScreen(vm: VideoPlaylistViewModel) {
    // The factory runs once, so the view keeps the player that existed when it was first shown. A
    // null player leaves the view empty.
    AndroidView(
        factory = { PlayerView(it).apply { player = vm.exoPlayer.value } },
        modifier = Modifier.fillMaxSize().background(Color.Black)
    )
}

/**
 * Shows the given player's video filling its space with the on-screen controls turned off. The
 * player is set once, when the view is made.
 */
@Composable
fun MiniVideoPlayer(player: ExoPlayer) {
    AndroidView(
        factory = {
            PlayerView(it).apply {
                useController = false
                this.player = player
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
