/*
 * Carries one audio or video item's title, optional image URL, media URL and audio status, read
 * from matching JSON keys by Moshi and Serializable.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class AudioVideoFileData (
    @field:Json(name = "title") val title: String,
    @field:Json(name = "imageURL") val imageURL: String?,
    @field:Json(name = "url") val url: String,
    @field:Json(name = "audioStatus") val audioStatus: String = ""
) : Serializable
