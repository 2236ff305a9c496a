package com.privatra.privatra.data

/**
 * A model's settings, overriding the app's defaults. ttsGpuLayers and ttsEnableThinking hold the
 * GPU layer count and the thinking switch; preferredBackend is an LlmInference.Backend name.
 */
data class ModelConfig(
    val maxTokens: Int,
    val topK: Int,
    val topP: Float,
    val temperature: Float,
    val preferredBackend: String?,
    val deviceId: String?,
    val disableVision: Boolean,
    val disableAudio: Boolean,
    val ttsGpuLayers: Int = 0,
    val ttsEnableThinking: Boolean = true,
    val systemPrompt: String = "",
    val contextWindowSize: Int = 2048,
    val agentToolsEnabled: Boolean = false
)
