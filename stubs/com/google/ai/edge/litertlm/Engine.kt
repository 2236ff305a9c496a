// Stand-in for LiteRT-LM (com.google.ai.edge.litertlm), whose served build carries only Android
// native code. Only the members the app calls. The engine refuses a missing model file; each
// conversation thinks aloud on the "thought" channel, then answers from the last user line, a
// word per message, cut at the engine's maxNumTokens.
package com.google.ai.edge.litertlm

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class EngineConfig(val modelPath: String, val maxNumTokens: Int)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ConversationConfig(val samplerConfig: SamplerConfig)

sealed interface Content {
    class Text(val text: String) : Content

    class ImageBytes(val bytes: ByteArray) : Content

    class AudioBytes(val bytes: ByteArray) : Content
}

class Contents(val contents: List<Content>) {
    companion object {
        fun of(vararg contents: Content) = Contents(contents.toList())
    }
}

class Message(val contents: Contents, val channels: Map<String, String>? = null)

class Engine(private val config: EngineConfig) : AutoCloseable {
    private var initialized = false

    fun initialize() {
        check(File(config.modelPath).isFile) { "Failed to load model: ${config.modelPath} not found" }
        initialized = true
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(initialized) { "Engine is not initialized" }
        return Conversation(this.config.maxNumTokens)
    }

    override fun close() {
        initialized = false
    }
}

class Conversation internal constructor(private val maxNumTokens: Int) : AutoCloseable {
    fun sendMessageAsync(text: String): Flow<Message> = sendMessageAsync(Contents.of(Content.Text(text)))

    /** Images are acknowledged in the reply by their size, audio (16-bit mono WAV) by its length and loudness. */
    fun sendMessageAsync(contents: Contents): Flow<Message> = flow {
        val text = contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
        val lastUserLine = text.lines().lastOrNull { it.startsWith("user:") }?.removePrefix("user:")?.trim() ?: text.trim()
        val words = lastUserLine.split(" ").filter { it.isNotEmpty() }
        val media = contents.contents.mapNotNull {
            when (it) {
                is Content.ImageBytes -> "(image of ${it.bytes.size} bytes)"
                is Content.AudioBytes -> describeAudio(it.bytes)
                else -> null
            }
        }
        emit(Message(Contents(emptyList()), mapOf("thought" to "The message has ${words.size} words.")))
        (listOf("Reply to: $lastUserLine") + media).joinToString(" ").split(" ").take(maxNumTokens).forEachIndexed { i, word ->
            emit(Message(Contents(listOf(Content.Text(if (i == 0) word else " $word")))))
        }
    }

    private fun describeAudio(wav: ByteArray): String {
        val samples = (44 until wav.size - 1 step 2).map { (wav[it].toInt() and 0xff) or (wav[it + 1].toInt() shl 8) }
        val peak = samples.maxOfOrNull { kotlin.math.abs(it.toShort().toInt()) } ?: 0
        return "(audio of ${wav.size} bytes: ${"%.1f".format(java.util.Locale.ROOT, samples.size / 16000.0)} s, peak ${peak * 100 / 32768}%)"
    }

    override fun close() {}
}
