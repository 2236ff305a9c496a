/*
 * Loads a model through the on-device engine SDK and streams replies as a Flow of text. A
 * vision-capable model with vision enabled becomes a vision-language wrapper. Any other model
 * becomes a text wrapper, tried on the NPU first when asked. Each load starts with unload, so at
 * most the newly built wrapper is held. A request from a chat other than sessionChatId resets the
 * wrapper first, so one chat's turns share the engine's context. handleStreamResult turns each
 * stream result into text with think markers and closes the flow when the stream completes or
 * fails.
 */
package com.privatra.privatra.inference

import android.graphics.Bitmap
import android.util.Log
import com.midanix.sdk.LlmWrapper
import com.midanix.sdk.VlmWrapper
import com.midanix.sdk.bean.LlmCreateInput
import com.midanix.sdk.bean.LlmStreamResult
import com.midanix.sdk.bean.PluginIdValue
import com.midanix.sdk.bean.VlmCreateInput
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelConfig
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * Runs GGUF models, and QNN models on the NPU, through the on-device engine SDK. The engine keeps
 * one chat's context; another chat, or a reset, starts it afresh.
 */
class NexaInferenceService(private val cacheDir: File) {
    val TAG = "NexaInference"

    var llmWrapper: LlmWrapper? = null
    var vlmWrapper: VlmWrapper? = null
    var isVlmLoaded = false

    /**
     * Upper bound on generated tokens per request, replaced by each load.
     */
    private var maxTokens = 512
    /**
     * Set from the model name on the text path only. They choose how tags inside tokens are
     * rewritten.
     */
    private var isThinkingModel = false
    private var isHarmonyModel = false
    /**
     * The chat the engine's context belongs to. It is null after unload, so the next request
     * resets.
     */
    private var sessionChatId: String? = null

    suspend fun loadModel(modelPath: String, model: LLMModel, maxTokens: Int, config: ModelConfig?, npuDeviceId: String?, enableVision: Boolean) {
        unload()
        // Context length defaults to 2048 tokens when no config gives one.
        val nCtx = config?.contextWindowSize ?: 2048
        this.maxTokens = maxTokens
        // A vision model brings its projector as an extra file, and runs as a VLM.
        if (model.supportsVision && enableVision) {
            // The vision path returns here, before the NPU probe and the name checks.
            vlmWrapper = VlmBuildTask(VlmCreateInput(modelPath, PluginIdValue.CPU_GPU.value, null, nCtx)).build().getOrThrow()
            isVlmLoaded = true
            return
        }
        // The NPU is probed first where it is asked for; a device without one falls back to CPU/GPU.
        val probed = if (model.modelFormat == "qnn_npu" || npuDeviceId != null) {
            NpuProbeBuildTask(LlmCreateInput(modelPath, PluginIdValue.NPU.value, npuDeviceId, nCtx)).build()
                .onFailure { Log.w(TAG, "NPU unavailable, using CPU/GPU: ${it.message}") }
                .getOrNull()
        } else null
        // If the CPU/GPU build fails, getOrThrow throws out of loadModel and llmWrapper stays
        // null.
        llmWrapper = probed ?: LlmBuildTask(LlmCreateInput(modelPath, PluginIdValue.CPU_GPU.value, null, nCtx)).build().getOrThrow()
        val name = model.name.lowercase()
        // These are substring checks on the lowercased name. If both flags end up set,
        // handleStreamResult applies the harmony rewrite, because it is checked first.
        isThinkingModel = "qwen3" in name || "r1" in name
        isHarmonyModel = "gpt-oss" in name
    }

    fun generateResponseStreamWithSession(prompt: String, chatId: String, images: List<Bitmap>): Flow<String> = callbackFlow {
        // The vision wrapper is preferred. A loaded vision model therefore also answers text-only
        // prompts through the else branch.
        val wrapper = checkNotNull(vlmWrapper ?: llmWrapper) { "No GGUF model is loaded" }
        if (sessionChatId != chatId) {
            wrapper.reset()
            sessionChatId = chatId
        }
        // Eight characters of a random UUID, used to name this request's image files.
        val requestId = UUID.randomUUID().toString().take(8)
        val requestStart = System.currentTimeMillis()
        val vlm = vlmWrapper
        // Images take the vision route only when a vision wrapper is loaded; otherwise they are
        // not used. Each image is written as a quality-90 JPEG to cacheDir, e.g. two images give
        // vlm_<id>_0.jpg and vlm_<id>_1.jpg.
        if (vlm != null && images.isNotEmpty()) {
            // The engine reads images from files; they are deleted once it is done with them.
            val paths = images.mapIndexed { i, image ->
                File(cacheDir, "vlm_${requestId}_$i.jpg").also { file ->
                    file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }.path
            }
            val vlmStart = System.currentTimeMillis()
            // The collector gets the producer, this service, the request id and vlmStart -
            // requestStart, which is the time spent writing the image files.
            vlm.generateStreamFlow(prompt, paths, maxTokens).collect(
                VlmStreamCollector(
                    this, Ref.LongRef(), Ref.LongRef(), vlmStart, requestStart, this@NexaInferenceService,
                    requestId, vlmStart - requestStart, this, isThinkingModel, isHarmonyModel
                )
            )
            // Runs once collection has returned, in its own IO scope, so deleting the files does
            // not hold up the flow.
            CoroutineScope(Dispatchers.IO).launch { ImageCleanupTask(paths).cleanUp() }
        } else {
            wrapper.generateStreamFlow(prompt, maxTokens).collect(
                LlmStreamCollector(
                    this, Ref.LongRef(), Ref.LongRef(), this@NexaInferenceService, requestId,
                    System.currentTimeMillis(), requestStart, this, isThinkingModel, isHarmonyModel
                )
            )
        }
        // Keeps the flow open until a result closes it.
        awaitClose { }
    }

    /**
     * Sends a token's text on, with thinking tags turned into the app's think markers; closes the
     * flow when the engine completes or fails.
     */
    suspend fun handleStreamResult(producer: ProducerScope<String>, result: LlmStreamResult, isThinkingModel: Boolean, isHarmonyModel: Boolean) {
        // Completed closes the flow normally. Error closes it with the engine's throwable, so
        // collectors receive the failure.
        when (result) {
            is LlmStreamResult.Token -> {
                val text = when {
                    // Example: the token "<|channel|>analysis<|message|>Let" becomes THINK_START
                    // followed by "Let", and the final-channel header is removed entirely.
                    isHarmonyModel -> result.text
                        .replace("<|channel|>analysis<|message|>", THINK_START)
                        .replace("<|end|>", THINK_END)
                        .replace("<|start|>assistant<|channel|>final<|message|>", "")
                    isThinkingModel -> result.text.replace("<think>", THINK_START).replace("</think>", THINK_END)
                    else -> result.text
                }
                // A token that held only a removed header is empty after rewriting and is not
                // sent.
                if (text.isNotEmpty()) producer.send(text)
            }
            is LlmStreamResult.Completed -> producer.close()
            is LlmStreamResult.Error -> producer.close(result.throwable)
        }
    }

    /**
     * With no model loaded, only the chat id is recorded.
     */
    fun resetChatSession(chatId: String) {
        (vlmWrapper ?: llmWrapper)?.reset()
        sessionChatId = chatId
    }

    /**
     * Destroys whichever wrappers exist and clears the chat id, so the next request resets.
     */
    fun unload() {
        llmWrapper?.destroy()
        vlmWrapper?.destroy()
        llmWrapper = null
        vlmWrapper = null
        isVlmLoaded = false
        sessionChatId = null
    }
}
