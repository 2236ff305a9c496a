/*
 * Dispose handler that restores a window's saved soft input mode, and does nothing when either the
 * window or the saved mode is null.
 */
package com.privatra.privatra.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class SoftInputModeRestorer(
    private val window: Window?,
    private val originalSoftInputMode: Int?
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null && originalSoftInputMode != null) {
            window.setSoftInputMode(originalSoftInputMode)
        }
    }
}
