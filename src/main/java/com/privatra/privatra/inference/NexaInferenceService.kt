package com.privatra.privatra.inference

import android.util.Log
import com.midanix.sdk.LlmWrapper
import com.midanix.sdk.VlmWrapper
import com.midanix.sdk.bean.LlmCreateInput
import com.midanix.sdk.bean.LlmStreamResult
import com.midanix.sdk.bean.PluginIdValue
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelConfig
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Runs GGUF models, and QNN models on the NPU, through the on-device engine SDK. The engine keeps
 * one chat's context; another chat, or a reset, starts it afresh.
 */
class NexaInferenceService {
    val TAG = "NexaInference"

    var llmWrapper: LlmWrapper? = null
    var vlmWrapper: VlmWrapper? = null
    var isVlmLoaded = false

    private var maxTokens = 512
    private var isThinkingModel = false
    private var isHarmonyModel = false
    private var sessionChatId: String? = null

    suspend fun loadModel(modelPath: String, model: LLMModel, maxTokens: Int, config: ModelConfig?, npuDeviceId: String?) {
        unload()
        val nCtx = config?.contextWindowSize ?: 2048
        // The NPU is probed first where it is asked for; a device without one falls back to CPU/GPU.
        val probed = if (model.modelFormat == "qnn_npu" || npuDeviceId != null) {
            NpuProbeBuildTask(LlmCreateInput(modelPath, PluginIdValue.NPU.value, npuDeviceId, nCtx)).build()
                .onFailure { Log.w(TAG, "NPU unavailable, using CPU/GPU: ${it.message}") }
                .getOrNull()
        } else null
        llmWrapper = probed ?: LlmBuildTask(LlmCreateInput(modelPath, PluginIdValue.CPU_GPU.value, null, nCtx)).build().getOrThrow()
        this.maxTokens = maxTokens
        val name = model.name.lowercase()
        isThinkingModel = "qwen3" in name || "r1" in name
        isHarmonyModel = "gpt-oss" in name
    }

    fun generateResponseStreamWithSession(prompt: String, chatId: String): Flow<String> = callbackFlow {
        val wrapper = checkNotNull(llmWrapper) { "No GGUF model is loaded" }
        if (sessionChatId != chatId) {
            wrapper.reset()
            sessionChatId = chatId
        }
        val requestId = UUID.randomUUID().toString().take(8)
        val requestStart = System.currentTimeMillis()
        wrapper.generateStreamFlow(prompt, maxTokens).collect(
            LlmStreamCollector(
                this, Ref.LongRef(), Ref.LongRef(), this@NexaInferenceService, requestId,
                System.currentTimeMillis(), requestStart, this, isThinkingModel, isHarmonyModel
            )
        )
        awaitClose { }
    }

    /**
     * Sends a token's text on, with thinking tags turned into the app's think markers; closes the
     * flow when the engine completes or fails.
     */
    suspend fun handleStreamResult(producer: ProducerScope<String>, result: LlmStreamResult, isThinkingModel: Boolean, isHarmonyModel: Boolean) {
        when (result) {
            is LlmStreamResult.Token -> {
                val text = when {
                    isHarmonyModel -> result.text
                        .replace("<|channel|>analysis<|message|>", THINK_START)
                        .replace("<|end|>", THINK_END)
                        .replace("<|start|>assistant<|channel|>final<|message|>", "")
                    isThinkingModel -> result.text.replace("<think>", THINK_START).replace("</think>", THINK_END)
                    else -> result.text
                }
                if (text.isNotEmpty()) producer.send(text)
            }
            is LlmStreamResult.Completed -> producer.close()
            is LlmStreamResult.Error -> producer.close(result.throwable)
        }
    }

    fun resetChatSession(chatId: String) {
        (vlmWrapper ?: llmWrapper)?.reset()
        sessionChatId = chatId
    }

    fun unload() {
        llmWrapper?.destroy()
        vlmWrapper?.destroy()
        llmWrapper = null
        vlmWrapper = null
        isVlmLoaded = false
        sessionChatId = null
    }
}
