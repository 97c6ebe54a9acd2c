/*
 * Draws a header row for a lazy list item. The row starts with a small spacer, then shows the
 * label "Your Agencies" on the left and a blue "Edit" link on the right. The row fills 88% of the
 * available width, and a weighted Spacer between the two texts takes up all leftover width, which
 * pushes Edit to the row's end. The fragment is used only to build Edit's click handler.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

import com.norvario.core.components.BasicSpacer

internal class LocationManifestItemContent(private val fragment: AllInOneFragment) {

    @Composable
    fun Content(scope: LazyItemScope) {
        BasicSpacer(5)

        Row(
            modifier = Modifier.fillMaxWidth(0.88f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                modifier = Modifier.align(alignment = Alignment.CenterVertically),
                text = "Your Agencies",
                textAlign = TextAlign.Start
            )

            Spacer(Modifier.weight(1f))

            Text(
                modifier = Modifier
                    .align(alignment = Alignment.CenterVertically)
                    .clickable(onClick = editAgencies(fragment)),
                text = "Edit",
                color = Color(android.graphics.Color.parseColor("#0645AD")),
                textAlign = TextAlign.End
            )
        }
    }
}
