/*
 * Releases the preview MediaPlayer kept in Compose state when its DisposableEffect is disposed.
 */
package com.privatra.privatra.components

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MessageInputPreviewDispose(
    private val previewPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.value?.release()
        // Reset to null after release, so a second dispose finds null and does nothing.
        previewPlayer.value = null
    }
}
