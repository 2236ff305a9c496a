/*
 * A DisposableEffect result whose dispose does nothing when the effect leaves composition.
 */
package com.privatra.privatra.components

import androidx.compose.runtime.DisposableEffectResult

internal class FullScreenImageViewerDispose : DisposableEffectResult {
    override fun dispose() {
        // Nothing to clean up
    }
}
