package com.privatra.privatra.components

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class AudioMessageCardDispose(
    private val mediaPlayerDelegate: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Release before nulling; clearing first would drop the only reference unreleased.
        mediaPlayerDelegate.value?.release()
        mediaPlayerDelegate.value = null
    }
}
