/*
 * Builds a ModelConfig from the overrides held in Compose state plus the passed-in backend, max,
 * device id and context window, then stores it in ModelPreferences under the model's name. Any
 * exception from reading state or writing is swallowed, so callers get no failure signal.
 */
package com.privatra.privatra.components

import androidx.compose.runtime.MutableState
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelConfig
import com.privatra.privatra.data.ModelPreferences

/**
 * Persists the currently displayed per-model overrides into the preferences for [model].
 *
 * The body wraps the write in a try/catch and never throws.
 */
suspend fun saveModelConfig(
    finalBackend: LlmInference.Backend?,
    finalMax: Int,
    deviceId: String,
    finalCtxWindow: Int,
    modelPrefs: ModelPreferences,
    model: LLMModel,
    topKState: MutableState<Int>,
    topPState: MutableState<Float>,
    temperatureState: MutableState<Float>,
    disableVisionState: MutableState<Boolean>,
    disableAudioState: MutableState<Boolean>,
    gpuLayersState: MutableState<Int>,
    enableThinkingState: MutableState<Boolean>,
    agentToolsEnabledState: MutableState<Boolean>,
    systemPromptTextState: MutableState<String>,
) {
    try {
        val finalTopK = topKState.value
        val finalTopP = topPState.value
        val finalTemperature = temperatureState.value
        // A null backend is saved as a null accelerator; otherwise the enum constant's name is
        // saved, so GPU becomes "GPU".
        val finalAccelerator = finalBackend?.name

        val finalDisableVision = disableVisionState.value
        val finalDisableAudio = disableAudioState.value
        val finalPublicGpuLayers = gpuLayersState.value
        val finalEnableThinking = enableThinkingState.value
        val finalAgentToolsEnabled = agentToolsEnabledState.value
        // Trimming means a prompt of only spaces is saved as an empty string.
        val finalSystemPrompt = systemPromptTextState.value.trim()

        // Arguments are positional, so they must follow ModelConfig's parameter order; swapping
        // same-typed values like topP and temperature would still compile but save wrong settings.
        val config = ModelConfig(
            finalMax,
            finalTopK,
            finalTopP,
            finalTemperature,
            finalAccelerator,
            deviceId,
            finalDisableVision,
            finalDisableAudio,
            finalPublicGpuLayers,
            finalEnableThinking,
            finalSystemPrompt,
            finalCtxWindow,
            finalAgentToolsEnabled
        )

        // Keyed by model.name, the same key removeModelConfig uses when wiping.
        modelPrefs.setModelConfig(model.name, config)
    } catch (_: Exception) {
        // Preserve silent failure: preference writes should never crash the UI.
    }
}
