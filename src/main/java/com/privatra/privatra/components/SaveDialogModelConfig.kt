/*
 * Builds a ModelConfig from the caller's current Compose state values and stores it under the
 * model's name, discarding any Exception.
 */
package com.privatra.privatra.components

import androidx.compose.runtime.MutableState
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelConfig
import com.privatra.privatra.data.ModelPreferences

/**
 * Save configuration for a model; errors are ignored.
 */
internal suspend fun saveModelConfig(
    maxTokens: Int,
    backend: LlmInference.Backend?,
    modelPreferences: ModelPreferences,
    model: LLMModel,
    topK: MutableState<Int>,
    topP: MutableState<Float>,
    temperature: MutableState<Float>,
    disableVision: MutableState<Boolean>,
    disableAudio: MutableState<Boolean>
) {
    try {
        // The state values are read once here, so later edits need another save; deviceId is
        // always null, and the backend is kept as its enum name, or null when none is given.
        val modelConfig = ModelConfig(
            maxTokens = maxTokens,
            topK = topK.value,
            topP = topP.value,
            temperature = temperature.value,
            preferredBackend = backend?.name,
            deviceId = null,
            disableVision = disableVision.value,
            disableAudio = disableAudio.value
        )
        modelPreferences.setModelConfig(model.name, modelConfig)
    } catch (e: Exception) {}
}
