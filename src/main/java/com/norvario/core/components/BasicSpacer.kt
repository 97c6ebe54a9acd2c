/*
 * Compose spacer with a fixed height and width in dp; each defaults to 0, so passing only one
 * sizes a single axis.
 */
package com.norvario.core.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BasicSpacer(height: Int = 0, width: Int = 0) {
    Spacer(Modifier.height(height.dp).width(width.dp))
}
