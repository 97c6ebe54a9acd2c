package com.norvario.core.models

import java.io.Serializable

/**
 * How users get into the app: authType none, "pinID", "dropdown", "allInOnePrivate",
 * "allInOnePublic" or "cognito", with the choices the login screens offer.
 */
data class LoginObject(
    val authType: String? = null,
    val pinID: String? = null,
    val showDeleteAccount: Boolean? = null,
    val deleteAccountFeature: String? = null,
    // the manifests a dropdown login chooses between
    val dropdown: List<LoginChoice>? = null,
    // the department manifests of an all-in-one public app
    val departments: List<LoginChoice>? = null
) : Serializable

/**
 * A manifest to log into: its key, the name users see, and for departments their push channel.
 */
data class LoginChoice(
    val key: String,
    val title: String,
    val pushChannel: String? = null
) : Serializable
