package com.privatra.privatra.components

import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelPreferences

/**
 * Wipes a model's stored per-model configuration.
 */
suspend fun removeModelConfig(
    modelPrefs: ModelPreferences,
    model: LLMModel,
) {
    try {
        // Uses the model.name key that saveModelConfig writes, and failures give callers no
        // signal.
        modelPrefs.removeModelConfig(model.name)
    } catch (_: Exception) {
        // Preserve silent failure ; preference writes should never crash the UI.
    }
}
