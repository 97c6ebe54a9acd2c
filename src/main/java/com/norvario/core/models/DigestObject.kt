/*
 * A serializable title with an optional description, read from JSON fields of the same names.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

data class DigestObject(
    @field:Json(name = "title") val title: String,
    @field:Json(name = "description") val description: String? = null
) : Serializable
