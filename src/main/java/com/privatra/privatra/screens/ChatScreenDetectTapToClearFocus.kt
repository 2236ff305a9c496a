/*
 * Waits for taps inside the pointer input block and clears focus on each tap, staying suspended
 * until the gesture coroutine is cancelled.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.chatScreenDetectTapToClearFocus(focusManager: FocusManager) {
    detectTapGestures(
        onTap = { focusManager.clearFocus() }
    )
}
