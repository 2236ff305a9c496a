/*
 * Tears down a voice screen when its DisposableEffect leaves composition: an active recording is
 * stopped on the given scope, any speech still playing is stopped, the speech service is shut
 * down, and the view model unloads its model.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.VibeVoiceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cleanup run when the screen's DisposableEffect leaves the composition.
 */
class VibeVoiceDisposableEffect(
    private val audioService: AudioInputService,
    private val coroutineScope: CoroutineScope,
    private val ttsService: TtsService,
    private val viewModel: VibeVoiceViewModel,
    private val isTtsSpeaking: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Stop any ongoing recording
        if (audioService.isRecording()) {
            // dispose does not wait for this launched stop before shutting down speech and
            // unloading the model.
            coroutineScope.launch {
                audioService.stopRecording()
            }
        }

        // Stop TTS
        if (isTtsSpeaking.value) {
            ttsService.stop()
        }
        ttsService.shutdown()

        // Unload model
        viewModel.unloadModel()
    }
}
