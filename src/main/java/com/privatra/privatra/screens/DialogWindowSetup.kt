package com.privatra.privatra.screens

import android.view.Window

/**
 * Stretches the dialog window to fill the screen and lets it lay out
 * beyond the screen's limits.
 */
internal class DialogWindowSetup(private val window: Window?) {
    operator fun invoke() {
        // A null window makes this a no-op.
        window?.let {
            it.setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT
            )
            // Mask equals value, so only FLAG_LAYOUT_NO_LIMITS is set and other window flags are
            // kept.
            it.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }
}
