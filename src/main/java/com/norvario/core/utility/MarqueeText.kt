/*
 * Shows one line of black text that scrolls sideways in an endless loop. A LaunchedEffect keyed on
 * a boolean state animates the scroll to its end and jumps back to the start. It then flips the
 * boolean, which restarts the effect for the next pass.
 */
package com.norvario.core.utility

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Each pass takes 7500 ms and starts after a 200 ms delay.
 */
private const val duration = 7500
private const val delay = 200

@Composable
fun MarqueeText(
    text: String,
    fontSize: Int,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    val shouldAnimate =  remember { mutableStateOf(true) }
    LaunchedEffect(shouldAnimate.value) {
        scrollState.animateScrollTo(
            scrollState.maxValue + 20, animationSpec = tween(
                durationMillis = duration,
                delayMillis = delay,
                easing = CubicBezierEasing(0f, 0f, 0f, 0f)
            )
        )
        scrollState.scrollTo(0)
        // Changing the key cancels this effect and launches it again, so the scroll repeats for as
        // long as the composable is shown.
        shouldAnimate.value = !shouldAnimate.value
    }
    // maxLines = 1 keeps the text on one line wider than its box, so the scroll state has room to
    // move. The caller's modifier is applied after horizontalScroll.
    Text(
        text = text,
        /** Use horizontal scroll on the text with the scroll state */
        modifier = Modifier
            .horizontalScroll(scrollState)
            .then(modifier),
        color = Color.Black,
        fontSize = fontSize.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
