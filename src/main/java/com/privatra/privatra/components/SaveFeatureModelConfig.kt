/*
 * Persists a ModelConfig under the model's name in which only the token limit, backend, device id
 * and the two state-held settings vary; any thrown Exception is caught and dropped.
 */
package com.privatra.privatra.components

import androidx.compose.runtime.MutableState
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelConfig
import com.privatra.privatra.data.ModelPreferences

/**
 * Save the per-model config for feature models with fixed sampling values.
 * Vision and audio are left enabled; errors are ignored.
 */
internal suspend fun saveFeatureModelConfig(
    maxTokens: Int,
    backend: LlmInference.Backend?,
    deviceId: String?,
    modelPreferences: ModelPreferences,
    model: LLMModel,
    gpuLayers: MutableState<Int>,
    enableThinking: MutableState<Boolean>
) {
    try {
        val featureConfig = ModelConfig(
            maxTokens = maxTokens,
            topK = 64,
            topP = 0.95f,
            temperature = 1.0f,
            preferredBackend = backend?.name,
            deviceId = deviceId,
            disableVision = false,
            disableAudio = false,
            ttsGpuLayers = gpuLayers.value,
            ttsEnableThinking = enableThinking.value
        )
        modelPreferences.setModelConfig(model.name, featureConfig)
    } catch (e: Exception) {}
}
