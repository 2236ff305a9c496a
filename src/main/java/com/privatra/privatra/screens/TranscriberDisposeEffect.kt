/*
 * Cleans up the transcriber when its effect ends: stops any recording, releases the player and
 * unloads the model.
 */
package com.privatra.privatra.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.viewmodels.TranscriberViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * DisposableEffect result of TranscriberScreen,
 * which releases its audio player and recorder.
 */
class TranscriberDisposeEffect(
    private val audioService: AudioInputService,
    private val coroutineScope: CoroutineScope,
    private val viewModel: TranscriberViewModel,
    private val audioPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        if (audioService.isRecording) {
            // stopRecording suspends, so it is launched in the given scope and may still be
            // running after dispose returns.
            coroutineScope.launch {
                audioService.stopRecording()
            }
        }
        audioPlayer.value?.release()
        // Clearing the shared state keeps later readers from touching the released player; a null
        // value skips the release.
        audioPlayer.value = null
        viewModel.unloadModel()
    }
}
