/*
 * Names the audio player's two screens: the playlist and a single song.
 */
package com.norvario.core.features.audio_playlist

enum class AudioPlayerNavigation {
    playlistScreen,
    songScreen
}
