package com.norvario.core.models

import java.io.Serializable

/**
 * The app's manifest: its colours, login, launch popups and features, read from JSON.
 */
data class MainManifestFeed(
    val primaryHex: String = "#1F5FA8",
    val iOSStatusBarBackgroundHex: String? = null,
    val login: LoginObject? = null,
    val launchPopups: List<PopupObject>? = null,
    val showForcedUpdatePopup: Boolean? = null,
    val openToFeature: String? = null,
    // feature keys shown as tabs instead of the menu list
    val tabBar: List<String>? = null,
    val adsFeed: String? = null,
    val features: Map<String, FeatureObject> = mapOf(),
    val analyticsOverride: AnalyticsOverride? = null,
    val languages: List<String>? = null,
    val settingsExtraFeatures: List<String>? = null
) : Serializable

/**
 * Must stay Serializable. MainManifestFeed holds it, and Java serialization throws on any field
 * that is not Serializable.
 */
data class AnalyticsOverride(
    val pushHistory: String? = null
) : Serializable
