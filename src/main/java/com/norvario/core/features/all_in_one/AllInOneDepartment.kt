package com.norvario.core.features.all_in_one

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.Serializable

/**
 * A department the all-in-one picker lists; id is the key of its manifest.
 */
class AllInOneDepartment(val id: String, val title: String, val pushChannelName: String?, registered: Boolean) {
    /**
     * MutableState, so the row recomposes when it changes. The constructor value is only the
     * initial state.
     */
    val isPushRegistered: MutableState<Boolean> = mutableStateOf(registered)
}

/**
 * The push channel cached for a department, and whether the user registered for it.
 */
data class AllInOnePublicPushConfig(
    val departmentID: String,
    var pushChannelName: String?,
    var registered: Boolean
) : Serializable

enum class AccessDialogType {
    hidden,
    accessCode
}
