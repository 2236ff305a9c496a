/*
 * Each talk call runs one ToolViewModel task with two generate calls. The transcription streams
 * into the private heard flow, not into result. Then the conversation so far becomes one prompt,
 * and its answer streams into result. Turns only build up in _conversation, so every prompt
 * carries all earlier turns.
 */
package com.privatra.privatra.viewmodels

import android.content.Context
import com.privatra.privatra.inference.InferenceService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A spoken conversation: each recording is written down, then answered with the turns before it.
 */
class VibeVoiceViewModel(context: Context, inferenceService: InferenceService) : ToolViewModel(context, inferenceService) {
    // (spoken by the user, text) per turn.
    private val _conversation = MutableStateFlow(emptyList<Pair<Boolean, String>>())
    val conversation: StateFlow<List<Pair<Boolean, String>>> = _conversation.asStateFlow()
    private val heard = MutableStateFlow("")

    fun talk(audio: ByteArray, onAnswer: (String) -> Unit) {
        launchTask { model ->
            val said = generate(model, transcriptionPrompt(null), audio, heard)
            // A blank transcription ends the task without adding a turn or calling onAnswer.
            if (said.isBlank()) return@launchTask
            // Added before the prompt is built, so the new words are its last user turn.
            _conversation.value += true to said
            val answer = generate(model, conversationPrompt(_conversation.value))
            _conversation.value += false to answer
            // Called inside the task, after the answer is stored; it is not called if the task
            // fails or is cancelled.
            onAnswer(answer)
        }
    }

    companion object {
        /**
         * Example: [(true, "Hi"), (false, "Hello")] gives "user: Hi\nassistant: Hello\nassistant:"
         * after the system line.
         */
        fun conversationPrompt(turns: List<Pair<Boolean, String>>): String =
            "system: You are a friendly voice assistant. Answer briefly, in plain spoken sentences.\n\n" +
                turns.joinToString("\n") { (fromUser, text) -> (if (fromUser) "user: " else "assistant: ") + text } + "\nassistant:"
    }
}
