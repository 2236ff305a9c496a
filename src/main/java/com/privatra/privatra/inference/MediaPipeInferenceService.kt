/*
 * Loads a MediaPipe LLM task model into an engine plus one inference session, and streams replies
 * from that session as a Flow of text pieces. loadModel must run first. It keeps the engine, the
 * live session and the session options. Requests with the same chatId reuse the session, so
 * earlier turns stay in its context. A new chatId, or resetChatSession, closes the session and
 * builds a fresh one from the stored options.
 */
package com.privatra.privatra.inference

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.genai.llminference.AudioModelOptions
import com.google.mediapipe.tasks.genai.llminference.GraphOptions
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession
import com.privatra.privatra.data.ModelConfig
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Runs MediaPipe .task models. One engine per loaded model; its session holds one chat's context
 * and is recreated when another chat asks or the chat is reset.
 */
class MediaPipeInferenceService(private val context: Context) {
    /**
     * Null until loadModel succeeds. Its session is swapped in place on each reset, while the
     * engine stays.
     */
    private var instance: LlmModelInstance? = null
    /**
     * Kept so a reset can rebuild a session with the same sampling and modality settings.
     */
    private var sessionOptions: LlmInferenceSession.LlmInferenceSessionOptions? = null
    /**
     * The chat whose turns the current session holds. It is null after unload, so the next request
     * resets.
     */
    private var sessionChatId: String? = null

    fun loadModel(modelPath: String, backend: LlmInference.Backend?, maxTokens: Int, config: ModelConfig?, enableVision: Boolean, enableAudio: Boolean) {
        // Closes any earlier session and engine before the new engine is built.
        unload()
        // A null backend falls back to CPU. Audio model options are set only when audio is
        // enabled.
        val engine = LlmInference.createFromOptions(
            context,
            LlmInference.LlmInferenceOptions.builder()
                .setModelPath(modelPath)
                .setMaxTokens(maxTokens)
                .setPreferredBackend(backend ?: LlmInference.Backend.CPU)
                .apply { if (enableAudio) setAudioModelOptions(AudioModelOptions.builder().build()) }
                .build()
        )
        // Missing config values fall back to top-k 40, top-p 0.95 and temperature 0.8.
        val options = LlmInferenceSession.LlmInferenceSessionOptions.builder()
            .setTopK(config?.topK ?: 40)
            .setTopP(config?.topP ?: 0.95f)
            .setTemperature(config?.temperature ?: 0.8f)
            .setGraphOptions(GraphOptions.builder().setEnableVisionModality(enableVision).setEnableAudioModality(enableAudio).build())
            .build()
        sessionOptions = options
        instance = LlmModelInstance(engine, LlmInferenceSession.createFromOptions(engine, options))
    }

    suspend fun resetChatSession(chatId: String) {
        val current = instance ?: return
        current.session.close()
        current.session = LlmInferenceSession.createFromOptions(current.engine, checkNotNull(sessionOptions))
        sessionChatId = chatId
    }

    fun generateResponseStreamWithSession(prompt: String, chatId: String, images: List<Bitmap>, audioData: ByteArray?): Flow<String> = callbackFlow {
        val current = checkNotNull(instance) { "No MediaPipe model is loaded" }
        // Switching chats rebuilds the session, dropping the previous chat's context.
        if (sessionChatId != chatId) resetChatSession(chatId)
        // Prompt, images and audio all go into the session before generation starts.
        current.session.addQueryChunk(prompt)
        images.forEach { current.session.addImage(BitmapImageBuilder(it).build()) }
        audioData?.let { current.session.addAudio(it) }
        // Empty partials are skipped, and the done flag closes the flow.
        current.session.generateResponseAsync { partial, done ->
            if (partial.isNotEmpty()) trySendBlocking(partial)
            if (done) close()
        }
        // Keeps the flow open until the callback closes it.
        awaitClose { }
    }

    fun unload() {
        instance?.let {
            it.session.close()
            it.engine.close()
        }
        instance = null
        sessionChatId = null
    }
}
