/*
 * Releases a writing screen's resources when its DisposableEffect ends, unloading the view model's
 * model and then shutting down speech without first calling stop.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.DisposableEffectResult
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.WritingAidViewModel

/**
 * Cleanup run when the screen's DisposableEffect leaves the composition.
 */
class WritingAidDisposableEffect(
    private val viewModel: WritingAidViewModel,
    private val ttsService: TtsService
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.unloadModel()
        ttsService.shutdown()
    }
}
