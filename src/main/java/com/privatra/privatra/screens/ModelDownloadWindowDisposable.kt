/*
 * Ties a window flag to composition: disposal clears FLAG_KEEP_SCREEN_ON on the given window, so
 * the screen can turn off normally again.
 */
package com.privatra.privatra.screens

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Clears FLAG_KEEP_SCREEN_ON when [ModelDownloadScreen] leaves composition. */
internal class ModelDownloadWindowDisposable(
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
