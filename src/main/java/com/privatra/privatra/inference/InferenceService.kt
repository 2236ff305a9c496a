package com.privatra.privatra.inference

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelPreferences
import com.privatra.privatra.data.modelFile
import com.privatra.privatra.websearch.DuckDuckGoSearchService
import com.privatra.privatra.websearch.WebSearchService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The app's one entry to the engines: it loads a model into the engine its format needs, keeps
 * at most one model loaded, and routes generation and session resets there.
 */
class InferenceService(
    private val context: Context,
    private val webSearchService: WebSearchService = DuckDuckGoSearchService()
) {
    private val modelPreferences = ModelPreferences(context)
    private val mediaPipe by lazy { MediaPipeInferenceService(context) }
    private val liteRtLm by lazy { LiteRtLmInferenceService() }
    private val nexa by lazy { NexaInferenceService(context.cacheDir) }
    private val onnx by lazy { OnnxInferenceService() }
    private val loadMutex = Mutex()

    private var loadedModel: LLMModel? = null
    // What the loaded model was loaded with, so the same request doesn't load it again.
    private var loadedWith: List<Any?> = emptyList()

    suspend fun loadModel(
        model: LLMModel,
        backend: LlmInference.Backend?,
        disableVision: Boolean,
        disableAudio: Boolean,
        npuDeviceId: String?
    ): Boolean = loadMutex.withLock {
        // Saved settings are part of the request, so a changed setting loads the model again.
        val config = modelPreferences.getModelConfig(model.name)
        val request = listOf(model.name, backend, disableVision, disableAudio, npuDeviceId, config)
        if (loadedModel != null && loadedWith == request) return@withLock true
        unloadLocked()
        val maxTokens = config?.maxTokens ?: DEFAULT_MAX_TOKENS
        val file = model.modelFile(context)
        withContext(Dispatchers.IO) {
            when (model.modelFormat) {
                "task" -> mediaPipe.loadModel(file.path, backend, maxTokens, config, model.supportsVision && !disableVision, model.supportsAudio && !disableAudio)
                "litertlm" -> liteRtLm.loadModel(file.path, maxTokens, config)
                "gguf", "qnn_npu" -> nexa.loadModel(file.path, model, maxTokens, config, npuDeviceId, !disableVision)
                "onnx" -> onnx.load(file, maxTokens)
                else -> throw IllegalArgumentException("Unsupported model format: ${model.modelFormat}")
            }
        }
        loadedModel = model
        loadedWith = request
        Log.i(TAG, "Loaded ${model.name} (${model.modelFormat})")
        true
    }

    suspend fun loadModel(model: LLMModel, backend: LlmInference.Backend?, npuDeviceId: String?): Boolean =
        loadModel(model, backend, false, false, npuDeviceId)

    fun getCurrentlyLoadedModel(): LLMModel? = loadedModel

    suspend fun resetChatSession(chatId: String) {
        when (loadedModel?.modelFormat) {
            "task" -> mediaPipe.resetChatSession(chatId)
            "litertlm" -> liteRtLm.resetChatSession(chatId)
            "gguf", "qnn_npu" -> nexa.resetChatSession(chatId)
        }
    }

    /**
     * A reset after the model kept repeating itself; it never fails the caller.
     */
    suspend fun resetSessionAfterRepetition(chatId: String) {
        if (loadedModel?.modelFormat == "task") {
            mediaPipe.resetSessionAfterRepetitionAbort(chatId)
        } else {
            try {
                resetChatSession(chatId)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to reset session after repetition: ${e.message}")
            }
        }
    }

    /**
     * Streams the raw reply to a prompt in the chat's session; the caller cleans the tokens. The
     * images and audio are those the caller lets the model see; with web search on, the prompt
     * first gets the results for the user's last line.
     */
    fun generateResponseStreamWithSession(
        prompt: String,
        model: LLMModel,
        chatId: String,
        images: List<Bitmap>,
        audioData: ByteArray?,
        webSearchEnabled: Boolean
    ): Flow<String> = flow {
        val finalPrompt = if (webSearchEnabled) withWebResults(prompt) else prompt
        emitAll(
            when (model.modelFormat) {
                "task" -> mediaPipe.generateResponseStreamWithSession(finalPrompt, chatId, images, audioData)
                "litertlm" -> liteRtLm.generateResponseStreamWithSession(finalPrompt, chatId, images, audioData)
                "gguf", "qnn_npu" -> nexa.generateResponseStreamWithSession(finalPrompt, chatId, images)
                "onnx" -> onnx.generateResponseStreamWithSession(finalPrompt, model, images)
                else -> throw IllegalArgumentException("Unsupported model format: ${model.modelFormat}")
            }
        )
    }.flowOn(Dispatchers.Default)

    /**
     * Puts the search results for the prompt's last user line in front of it; without results,
     * or when the search fails, the prompt stays as it is.
     */
    internal suspend fun withWebResults(prompt: String): String {
        val query = prompt.lines().lastOrNull { it.startsWith("user:") }?.removePrefix("user:")?.trim() ?: return prompt
        val results = try {
            webSearchService.search(query)
        } catch (e: Exception) {
            Log.w(TAG, "Web search failed: ${e.message}")
            emptyList()
        }
        if (results.isEmpty()) return prompt
        val found = results.mapIndexed { i, result -> "[${i + 1}] ${result.title}: ${result.snippet} (${result.url})" }
        return "Web search results for \"$query\":\n${found.joinToString("\n")}\n\n$prompt"
    }

    suspend fun unloadModel() = loadMutex.withLock { unloadLocked() }

    private fun unloadLocked() {
        when (loadedModel?.modelFormat) {
            "task" -> mediaPipe.unload()
            "litertlm" -> liteRtLm.unload()
            "gguf", "qnn_npu" -> nexa.unload()
            "onnx" -> onnx.unload()
        }
        loadedModel = null
        loadedWith = emptyList()
    }

    private companion object {
        const val TAG = "InferenceService"
        const val DEFAULT_MAX_TOKENS = 512
    }
}
