/*
 * When invoked as a click handler, this passes the current value of the access code to onSubmit.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.runtime.MutableState

internal class AccessCodeSubmitClick(
    private val onSubmit: (String) -> Unit,
    private val accessCode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSubmit(accessCode.value)
    }
}
