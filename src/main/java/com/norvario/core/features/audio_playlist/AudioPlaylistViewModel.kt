/*
 * Holds playback state for one audio feed. On construction it downloads the feed, then builds a
 * progress list with one entry per track by merging the feed with any list stored earlier for the
 * same feed URL. One MediaPlayer in currentAudioSource is released and recreated each time a track
 * starts, and the Compose states currentSong, isPlaying and scrubValue show progress to the UI.
 * Entries are matched to tracks through getAudioFileRef of title and url. The progress list keeps
 * the feed's order.
 */
package com.norvario.core.features.audio_playlist

import android.app.DownloadManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.parsers.AudioPlaylistController
import com.norvario.core.transactions.ReturnDelegate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * mAct is both the Context for new players and the holder of transactionCoordinator, where
 * progress is stored; nav decides what the completion listener does.
 */
class AudioPlaylistViewModel(val mAct: ManifestActivity, val nav: MutableState<AudioPlayerNavigation>, val feedURL: String, subtypes: ArrayList<String>?) : ViewModel() {

    /**
     * A null subtypes argument becomes an empty list, so the "noAutoplay" check needs no null
     * handling.
     */
    val subtypes: ArrayList<String> = subtypes ?: ArrayList()

    var audioPlaylistCover: String? = null
    private val _audioPlaylistFileData = MutableStateFlow<List<AudioVideoFileData>>(listOf<AudioVideoFileData>())
    val audioPlaylistFeed: StateFlow<List<AudioVideoFileData>> get() = _audioPlaylistFileData

    private val _audioPlaylistCache = MutableStateFlow<List<AudioCacheData>>(listOf<AudioCacheData>())
    val audioPlaylistCache: StateFlow<List<AudioCacheData>> get() = _audioPlaylistCache

    var currentAudioSource: MediaPlayer? = null
    val currentSong = mutableStateOf<AudioVideoFileData?>(null)

    /**
     * Cached track length in ms; getAudioLength measures it only while this is null.
     */
    var duration: Int? = null
    var isPlaying = mutableStateOf(false)
    val scrubValue = mutableStateOf(0f)

    init {
         viewModelScope.launch {
             // loadInitAudioList must run after the feed value is set, because it builds one entry
             // per feed track; on error the feed stays empty.
             AudioPlaylistController(mAct).download(feedURL, object : ReturnDelegate<List<AudioVideoFileData>?> {
                 override fun receive(feed: List<AudioVideoFileData>?) {
                     _audioPlaylistFileData.value = feed ?: listOf()
                     loadInitAudioList(mAct)
                 }

                 override fun error(error: String?) {
                 }
             })
        }
    }

    /**
     * Prepares the player for the song matching url without starting it; duration is read from
     * that player.
     */
    fun initSongScreen(url: String) {
        currentAudioSource?.release()
        currentSong.value = audioPlaylistFeed.value.find { it.url == url }
        setAudioSource(mAct, nav, currentSong)
        duration = currentAudioSource?.duration
    }

    fun playAudioOnSongScreenInit() {
        currentAudioSource?.release()
        // Resumes from the saved position of the current track, or from 0 when it has no entry.
        val timeStamp = _audioPlaylistCache.value.find { it.audioFileRef == getAudioFileRef(currentSong.value!!.title, currentSong.value!!.url) }?.timeStamp ?: 0
        setAudioSource(mAct, nav, currentSong)
        currentAudioSource?.seekTo(timeStamp)
        currentAudioSource?.start()
        isPlaying.value = true
    }

    private fun playAudio(playFromMilli: Int) {
        currentAudioSource?.release()
        val cacheData = _audioPlaylistCache.value.find { it.audioFileRef == getAudioFileRef(currentSong.value!!.title, currentSong.value!!.url) }
        // Replaying a finished track sets its status back to in progress and stores the list;
        // other statuses are left as they are here.
        if (cacheData != null && cacheData.audioStatus == AudioSubtext.completedSubtext) {
            cacheData.audioStatus = AudioSubtext.inProgressSubtext
            cacheAudioList(mAct)
        }
        setAudioSource(mAct, nav, currentSong)
        currentAudioSource?.seekTo(playFromMilli)
        currentAudioSource?.start()
        isPlaying.value = true
    }

    private fun playNextAudio(context: Context, currentSongFromSongScreen: MutableState<AudioVideoFileData?>?, songScreenDuration: MutableState<Int>?) {
        val currSong = audioPlaylistFeed.value.find { it.url == currentSong.value?.url }
        // If the current song is not in the feed, indexOf returns -1, so playback moves to index
        // 0. With 3 tracks and the current one at index 2, 3 >= 3 returns and playback stops at
        // the end.
        val currentIndex = audioPlaylistFeed.value.indexOf(currSong)
        if (currentIndex + 1 >= audioPlaylistFeed.value.size) return

        currentSong.value = audioPlaylistFeed.value[currentIndex + 1]
        // The song-screen state is updated only when it already holds a song.
        if (currentSongFromSongScreen != null && currentSongFromSongScreen.value != null) {
            currentSongFromSongScreen.value = audioPlaylistFeed.value[currentIndex + 1]
        }
        currentAudioSource?.release()
        // Indexing the progress list with the feed index depends on loadInitAudioList building it
        // in feed order and at the same size.
        _audioPlaylistCache.value[currentIndex + 1].audioStatus = AudioSubtext.inProgressSubtext
        playAudio(_audioPlaylistCache.value.find { it.audioFileRef == getAudioFileRef(currentSong.value!!.title, currentSong.value!!.url) }?.timeStamp ?: 0)
        duration = currentAudioSource?.duration
        // duration was just set from the new player, so getAudioLength returns it without opening
        // a second player unless it is null.
        songScreenDuration?.value = getAudioLength(context)

    }

    fun download(context: Context, url: String, title: String, analyticsID: String?) {
        // Create request for android download manager
        val request = DownloadManager.Request(Uri.parse(url))
        request.setDescription("Downloading")
        request.setMimeType("audio/MP3")

        //get only alphanumeric characters
        val title = title.filter { it.isLetterOrDigit() }
        request.setTitle("$title.mp3")

        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, analyticsID + "_" + title + ".mp3")
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    fun getAudioLength(context: Context):Int {
        // Runs synchronously on the calling thread; the duration is measured once with a throwaway
        // player and then kept until a new song screen is set up; 0 when the track cannot be opened.
        viewModelScope.run {
            if (duration == null) {
                val mp = MediaPlayer.create(context, Uri.parse(currentSong.value?.url))
                duration = mp?.duration
                mp?.release()
            }
        }
        return duration ?: 0
    }

    fun seekTo(msToSeekTo: Int) {
        currentAudioSource?.seekTo(msToSeekTo)
    }

    fun getCurrentPosition():Int {
        return currentAudioSource?.currentPosition ?: 0
    }

    fun pauseAudio() {
        currentAudioSource?.pause()
        isPlaying.value = false
    }

    /**
     * Pauses without clearing isPlaying, so the UI still shows playback while the user drags the
     * scrub bar; resumeAudio restarts it.
     */
    fun pauseAudioForScrubbing() {
        currentAudioSource?.pause()
    }

    fun resumeAudio() {
        currentAudioSource?.start()
        isPlaying.value = true
    }

    private fun setAudioSource(context: Context, nav: MutableState<AudioPlayerNavigation>, currentSong: MutableState<AudioVideoFileData?>) {
        currentAudioSource = MediaPlayer.create(context, Uri.parse(currentSong.value?.url))
        currentAudioSource?.setOnCompletionListener {
            try {
                // On the playlist screen a finished track is marked complete and may autoplay the
                // next one; on the song screen the scrub bar is only moved to its end.
                if (nav.value == AudioPlayerNavigation.playlistScreen) {
                    completeAudioFile(mAct, context, null, null)
                } else if (nav.value == AudioPlayerNavigation.songScreen) {
                    scrubValue.value = 1f
                }


            } catch (e: Exception) {
                // Errors raised while completing the track, such as a missing progress entry, are
                // printed so that the completion callback does not fail.
                e.printStackTrace()
            }
        }
    }

    /**
     * Rewinds the player, marks the current track completed with its position reset to 0, stores
     * the list, then advances unless "noAutoplay" is set.
     */
    fun completeAudioFile(mAct: ManifestActivity, context: Context, currentSongFromSongScreen: MutableState<AudioVideoFileData?>?, songScreenDuration: MutableState<Int>?) {
        isPlaying.value = false
        currentAudioSource?.seekTo(0)

        val cacheData = _audioPlaylistCache.value.find { it.audioFileRef == getAudioFileRef(currentSong.value!!.title, currentSong.value!!.url) }
        cacheData!!.audioStatus = AudioSubtext.completedSubtext
        cacheData.timeStamp = 0
        mAct.transactionCoordinator.cache("audioList", feedURL, _audioPlaylistCache.value)

        if (!subtypes.contains("noAutoplay")) {
            playNextAudio(context, currentSongFromSongScreen, songScreenDuration)
        }

    }

    fun releaseAll() {
        currentAudioSource?.release()
        isPlaying.value = false
    }

    fun cacheMillis(mAct: ManifestActivity) {
        // Saves the current position in ms for the current track. The list is stored even when no
        // entry matches.
        _audioPlaylistCache.value.find { it.audioFileRef == getAudioFileRef(currentSong.value!!.title, currentSong.value!!.url)}?.timeStamp = getCurrentPosition()
        cacheAudioList(mAct)
    }

    fun cacheAudioList(mAct: ManifestActivity) {
        mAct.transactionCoordinator.cache("audioList", feedURL, _audioPlaylistCache.value)
    }

    fun loadInitAudioList(mAct: ManifestActivity): List<AudioCacheData> {
        val previousCache = mAct.transactionCoordinator.load("audioList", feedURL) as List<AudioCacheData>?
        val newCache = mutableListOf<AudioCacheData>()
        _audioPlaylistFileData.value.forEach { afd ->
            val previousAudioCacheData = previousCache?.find { it.audioFileRef == getAudioFileRef(afd.title, afd.url) }
            newCache.add(AudioCacheData(
                audioFileRef = getAudioFileRef(afd.title, afd.url),
                timeStamp = previousAudioCacheData?.timeStamp ?: 0,
                audioStatus = previousAudioCacheData?.audioStatus ?: if (previousCache == null) AudioSubtext.notStartedSubtext else  AudioSubtext.newSubtext
            ))
        }
        // Entries for tracks no longer in the feed are dropped, and the rebuilt list is stored at
        // once.
        _audioPlaylistCache.value = newCache.toList()
        cacheAudioList(mAct)
        return newCache
    }

}
