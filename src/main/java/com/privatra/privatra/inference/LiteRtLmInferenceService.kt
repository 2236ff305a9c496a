/*
 * Loads a .litertlm model into an Engine and streams replies from one Conversation per chat, kept
 * in a map keyed by chat id. loadModel must run before generation. A chat's conversation is
 * created on first use and lives until resetChatSession or unload closes it. Replies are collected
 * through ThinkingMessageCollector.
 */
package com.privatra.privatra.inference

import android.graphics.Bitmap
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig
import com.privatra.privatra.data.ModelConfig
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Runs LiteRT-LM .litertlm models. Each chat keeps its own open conversation until it is reset.
 */
class LiteRtLmInferenceService {
    private var engine: Engine? = null
    private var config: ModelConfig? = null
    private val conversations = mutableMapOf<String, Conversation>()

    suspend fun loadModel(modelPath: String, maxTokens: Int, config: ModelConfig?) {
        // Every open conversation and the old engine are closed first. The new engine is stored
        // only after initializeEngine returns, so a failed load leaves engine null.
        unload()
        val newEngine = Engine(EngineConfig(modelPath, maxTokens))
        initializeEngine(newEngine)
        engine = newEngine
        this.config = config
    }

    /**
     * Without a config, this falls back to topK 40, topP 0.95 and temperature 0.8.
     */
    fun buildConversationConfig(): ConversationConfig =
        ConversationConfig(
            SamplerConfig(
                topK = config?.topK ?: 40,
                topP = (config?.topP ?: 0.95f).toDouble(),
                temperature = (config?.temperature ?: 0.8f).toDouble()
            )
        )

    /**
     * Strips end-of-turn tokens. The second value tells whether one was found, i.e. the model
     * ended its turn.
     */
    fun processLlamaStopTokens(text: String): Pair<String, Boolean> {
        var cleaned = text
        var stopped = false
        // Every listed token is removed, not just the first one found; for example
        // "hi<end_of_turn></s>" gives ("hi", true).
        for (token in STOP_TOKENS) {
            if (cleaned.contains(token)) {
                stopped = true
                cleaned = cleaned.replace(token, "")
            }
        }
        return cleaned to stopped
    }

    fun generateResponseStreamWithSession(prompt: String, chatId: String, images: List<Bitmap>, audioData: ByteArray?): Flow<String> = flow {
        // The sampler settings apply only when the conversation is first created. This throws
        // IllegalStateException while no engine is loaded.
        val conversation = conversations.getOrPut(chatId) {
            checkNotNull(engine) { "No LiteRT-LM model is loaded" }.createConversation(buildConversationConfig())
        }
        // Thinking is shown unless the model's settings turn it off.
        val useThinking = config?.ttsEnableThinking ?: true
        val media = images.map { bitmap ->
            Content.ImageBytes(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        } + listOfNotNull(audioData?.let { Content.AudioBytes(it) })
        conversation.sendMessageAsync(Contents(listOf(Content.Text(prompt)) + media))
            .collect(ThinkingMessageCollector(useThinking, Ref.BooleanRef(), this, this@LiteRtLmInferenceService, Ref.BooleanRef()))
    }

    fun resetChatSession(chatId: String) {
        conversations.remove(chatId)?.close()
    }

    fun unload() {
        conversations.values.forEach { it.close() }
        conversations.clear()
        engine?.close()
        engine = null
    }

    private companion object {
        val STOP_TOKENS = listOf("<|eot_id|>", "<end_of_turn>", "<|im_end|>", "<|end_of_text|>", "</s>")
    }
}
