/*
 * Animates a scroll state to its end, read once from maxValue.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.ScrollState

internal suspend fun transcriberScrollToEnd(scrollState: ScrollState) {
    scrollState.animateScrollTo(scrollState.maxValue)
}
