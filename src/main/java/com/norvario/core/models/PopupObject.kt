package com.norvario.core.models

import java.io.Serializable

/**
 * A popup shown at launch. popupType "normal" popups are not shown at launch; popupShowOnce ones
 * are shown until they have been seen once.
 */
data class PopupObject(
    val image: String? = null,
    val message: String? = null,
    val popupShowOnce: Boolean = false,
    val style: String? = null,
    val imageURL: String? = null,
    val popupType: String = "normal",
    val feature: String? = null,
    val buttonText: String? = null,
    val link: String? = null,
    val secondaryButtonText: String? = null,
    val secondaryFeature: String? = null,
    val title: String? = null,
    val backgroundHex: String? = null
) : Serializable
