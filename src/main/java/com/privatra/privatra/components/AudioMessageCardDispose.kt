/*
 * Frees the MediaPlayer held in shared Compose state when its DisposableEffect leaves composition.
 */
package com.privatra.privatra.components

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class AudioMessageCardDispose(
    private val mediaPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayer.value?.release()
        // Cleared after release, so the state never points at a released player.
        mediaPlayer.value = null
    }
}
