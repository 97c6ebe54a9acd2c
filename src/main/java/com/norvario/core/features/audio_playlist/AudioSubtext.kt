/*
 * Status labels with display colours for each track's progress entry; notStarted and new are both
 * black and differ only in label.
 */
package com.norvario.core.features.audio_playlist

import android.graphics.Color
import androidx.compose.ui.graphics.Color as ComposeColor

enum class AudioSubtext(val subtext: String, val color: ComposeColor) {
    notStartedSubtext("NOT STARTED", ComposeColor(Color.parseColor("#000000"))),
    inProgressSubtext("IN PROGRESS", ComposeColor(Color.parseColor("#E69F00"))),
    completedSubtext("COMPLETED", ComposeColor(Color.parseColor("#009E73"))),
    newSubtext("NEW", ComposeColor(Color.parseColor("#000000")))

}
