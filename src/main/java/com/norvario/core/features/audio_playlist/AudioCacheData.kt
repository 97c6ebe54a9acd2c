/*
 * Pairs one audio file reference with a mutable saved position and status, which default to 0 and
 * notStartedSubtext.
 */
package com.norvario.core.features.audio_playlist

import com.squareup.moshi.Json
import java.io.Serializable

data class AudioCacheData(
    @field:Json(name = "audioFileRef") val audioFileRef: String,
    @field:Json(name = "timeStamp") var timeStamp: Int = 0,
    @field:Json(name = "audioStatus") var audioStatus: AudioSubtext = AudioSubtext.notStartedSubtext,
) : Serializable
