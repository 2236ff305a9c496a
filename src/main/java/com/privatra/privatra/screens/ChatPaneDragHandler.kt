/*
 * Turns horizontal drag gestures into a new chat pane width ratio, written to shared state for the
 * layout to read.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.handleChatPaneDrag(
    wideRowWidthPx: MutableState<Int>,
    chatPaneRatio: MutableState<Float>,
) {
    detectDragGestures(
        onDrag = { change, dragAmount ->
            change.consume()
            val widthPx = wideRowWidthPx.value
            val deltaRatio = dragAmount.x / widthPx.toFloat()
            val current = chatPaneRatio.value
            val newRatio = (current - deltaRatio).coerceIn(0.2f, 0.6f)
            chatPaneRatio.value = newRatio
        },
    )
}
