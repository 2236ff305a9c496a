package com.privatra.privatra.screens

import androidx.compose.foundation.ScrollState

/**
 * Scrolls to the bottom of the scrollable content.
 */
suspend fun scrollToBottom(scrollState: ScrollState) {
    // The target is read once, so content added during the animation is not reached.
    scrollState.animateScrollTo(scrollState.maxValue)
}
