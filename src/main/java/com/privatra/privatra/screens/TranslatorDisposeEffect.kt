/*
 * Cleans up the translator when its effect ends: stops any recording, releases the player, unloads
 * the model and shuts down speech.
 */
package com.privatra.privatra.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.TranslatorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * DisposableEffect result of TranslatorScreen,
 * which releases its audio player and recorder.
 */
class TranslatorDisposeEffect(
    private val audioService: AudioInputService,
    private val coroutineScope: CoroutineScope,
    private val viewModel: TranslatorViewModel,
    private val ttsService: TtsService,
    private val audioPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        if (audioService.isRecording) {
            // stopRecording suspends, so it is launched in the given scope and may finish after
            // dispose returns.
            coroutineScope.launch {
                audioService.stopRecording()
            }
        }
        audioPlayer.value?.release()
        // Clearing the shared state keeps later readers from touching the released player; a null
        // value skips the release.
        audioPlayer.value = null
        viewModel.unloadModel()
        ttsService.shutdown()
    }
}
