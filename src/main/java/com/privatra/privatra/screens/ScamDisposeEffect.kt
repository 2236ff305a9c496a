/*
 * Unloads the scam detector's model and then shuts down text-to-speech when the effect ends.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.DisposableEffectResult
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.ScamDetectorViewModel

/**
 * DisposableEffect result of ScamDetectorScreen.
 */
class ScamDisposeEffect(
    private val viewModel: ScamDetectorViewModel,
    private val ttsService: TtsService
) : DisposableEffectResult {
    /**
     * Both calls run synchronously, so the model and speech service are released before dispose
     * returns.
     */
    override fun dispose() {
        viewModel.unloadModel()
        ttsService.shutdown()
    }
}
