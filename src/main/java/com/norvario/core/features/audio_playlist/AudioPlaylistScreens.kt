/*
 * Draws the audio playlist and the single-track player in Compose, both driven by
 * AudioPlaylistViewModel state. The list screen filters the feed by search text and shows each
 * track's cached status. Tapping a row sets selectedSong and switches nav to songScreen.
 * SongScreen then starts playback, marks the track in progress and saves the cache. It polls the
 * player position into scrubValue, and once scrubValue reaches 1 while playing it hands over to
 * completeAudioFile. Progress is matched to a track by the key built in getAudioFileRef.
 */
package com.norvario.core.features.audio_playlist

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvario.core.R
import com.norvario.core.components.BasicSpacer
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import kotlinx.coroutines.delay

/**
 * The key a track's progress is cached under.
 */
fun getAudioFileRef(title: String, url: String): String = "$title|$url"

/**
 * The playlist's tracks whose titles contain the search text, each with its progress; a tap opens
 * the track's song screen.
 */
@Composable
fun AudioPlaylistScreen(
    context: Context,
    mAct: ManifestActivity,
    selectedSong: MutableState<AudioVideoFileData?>,
    vm: AudioPlaylistViewModel,
    nav: MutableState<AudioPlayerNavigation>,
    searchText: MutableState<String>
) {
    // Both flows are collected as state, so a new feed or a changed cache recomposes the list.
    val feed by vm.audioPlaylistFeed.collectAsState()
    val cache by vm.audioPlaylistCache.collectAsState()
    // When an audio source is set, the list takes 88% of the height rather than all of it.
    LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(if (vm.currentAudioSource != null) 0.88f else 1f)) {
        // The match ignores case, and an empty search text matches every title.
        items(feed.filter { it.title.contains(searchText.value, ignoreCase = true) }) { song ->
            val status = cache.find { it.audioFileRef == getAudioFileRef(song.title, song.url) }?.audioStatus ?: AudioSubtext.notStartedSubtext
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        selectedSong.value = song
                        nav.value = AudioPlayerNavigation.songScreen
                    }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A track without its own image falls back to the playlist cover.
                TrackImage(song.imageURL ?: vm.audioPlaylistCover, 50)
                BasicSpacer(width = 15)
                Column {
                    Text(song.title, fontSize = 16.sp, color = Color.Black)
                    Text(status.subtext, fontSize = 12.sp, color = status.color)
                }
            }
        }
    }
}

/**
 * The track playing: its image and title, a scrub bar with the time played and left, and the
 * play, pause and forward buttons. A track it starts is marked IN PROGRESS; a finished track moves
 * on through the view model.
 */
@Composable
fun SongScreen(context: Context, mAct: ManifestActivity, selectedSong: MutableState<AudioVideoFileData?>, vm: AudioPlaylistViewModel) {
    // The length is read again only when the selected song changes. Every time calculation below
    // divides or multiplies by it in milliseconds.
    val length = remember(selectedSong.value) { mutableStateOf(vm.getAudioLength(context)) }
    // This runs once per selected song. It needs a non-null selectedSong, because of the non-null
    // assertions. It changes the matching cache entry's audioStatus in place and then has the view
    // model persist the list.
    LaunchedEffect(selectedSong.value) {
        // The scrub is reset first so the completion effect does not fire straight away on a value
        // left from the previous track.
        vm.scrubValue.value = 0f
        vm.playAudioOnSongScreenInit()
        vm.audioPlaylistCache.value.find { it.audioFileRef == getAudioFileRef(selectedSong.value!!.title, selectedSong.value!!.url) }?.audioStatus = AudioSubtext.inProgressSubtext
        vm.cacheAudioList(mAct)
    }
    LaunchedEffect(vm.isPlaying.value) {
        // The loop polls every 500 ms while playing. It stops when playback pauses, because the
        // effect restarts on a change to isPlaying. For example, a position of 45000 in a 180000
        // length gives 0.25.
        while (vm.isPlaying.value && length.value > 0) {
            // Once scrubValue is at 1 the poll no longer overwrites it, which leaves the
            // completion trigger in place.
            if (vm.scrubValue.value < 1f) vm.scrubValue.value = vm.getCurrentPosition().toFloat() / length.value
            delay(500)
        }
    }
    LaunchedEffect(vm.scrubValue.value) {
        // Completion needs both a full scrub bar and active playback, so dragging to the end while
        // paused does not finish the track.
        if (vm.scrubValue.value >= 1f && vm.isPlaying.value) vm.completeAudioFile(mAct, context, selectedSong, length)
    }
    Column(
        Modifier.fillMaxWidth().padding(30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TrackImage(selectedSong.value?.imageURL ?: vm.audioPlaylistCover, 250)
        BasicSpacer(20)
        Text(selectedSong.value?.title ?: "", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        BasicSpacer(20)
        Slider(
            value = vm.scrubValue.value,
            onValueChange = {
                vm.pauseAudioForScrubbing()
                vm.scrubValue.value = it
            },
            onValueChangeFinished = {
                vm.seekTo((vm.scrubValue.value * length.value).toInt())
                if (vm.isPlaying.value) vm.resumeAudio()
            }
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The times come from the scrub value rather than the player, so they follow the thumb
            // while dragging. For example, 0.5 of 200000 ms shows "1:40" and "-1:40".
            val played = (vm.scrubValue.value * length.value).toInt()
            Text(formatTime(played), fontSize = 12.sp)
            Text("-" + formatTime(length.value - played), fontSize = 12.sp)
        }
        BasicSpacer(20)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(if (vm.isPlaying.value) R.drawable.pause else R.drawable.play),
                contentDescription = if (vm.isPlaying.value) "Pause" else "Play",
                colorFilter = ColorFilter.tint(Color.Black),
                modifier = Modifier.size(50.dp).clickable {
                    // A single button toggles between pause and resume, based on isPlaying.
                    if (vm.isPlaying.value) vm.pauseAudio() else vm.resumeAudio()
                }
            )
            BasicSpacer(width = 30)
            Image(
                painterResource(R.drawable.fast_forward),
                contentDescription = "Fast Forward",
                colorFilter = ColorFilter.tint(Color.Black),
                modifier = Modifier.size(40.dp).clickable {
                    // Skips 30 seconds, capped at the track length. For example, a position of
                    // 170000 in 180000 seeks to 180000, which sets scrubValue to 1 and so triggers
                    // completion when playing.
                    vm.seekTo(minOf(vm.getCurrentPosition() + 30000, length.value))
                    vm.scrubValue.value = vm.getCurrentPosition().toFloat() / length.value
                }
            )
        }
    }
}

/**
 * Shows a square image with rounded corners on black, at the given size in dp.
 */
@Composable
private fun TrackImage(url: String?, size: Int) {
    val modifier = Modifier.size(size.dp).aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(Color.Black)
    // A null or empty URL shows the bundled app icon, fitted. Any other URL is loaded by Coil and
    // cropped to fill.
    if (url.isNullOrEmpty()) {
        Image(painterResource(R.drawable.androidappicon), contentDescription = "Song Image", contentScale = ContentScale.Fit, modifier = modifier)
    } else {
        AsyncImage(model = url, contentDescription = "Song Image", contentScale = ContentScale.Crop, modifier = modifier)
    }
}

/**
 * Negative values show as 0:00. For example, 125000 ms gives 125 s, which shows as "2:05".
 */
private fun formatTime(millis: Int): String {
    val seconds = maxOf(millis, 0) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
