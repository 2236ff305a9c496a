/*
 * Stretches a window to fill its parent and lets it extend past the screen limits; a null window
 * is skipped.
 */
package com.privatra.privatra.components

import android.view.Window
import android.view.WindowManager

internal suspend fun applyFullScreenWindowLayout(window: Window?) {
    window?.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT
    )
    // Flags and mask are the same value, so only this flag is turned on and other flags stay as
    // they were.
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
}
