package com.privatra.privatra.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reads text aloud through Android's TextToSpeech. Streamed text is spoken a sentence at a time
 * as it arrives, so speech starts before the reply is complete.
 */
class TtsService(context: Context) {
    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking

    private val streamBuffer = StringBuilder()
    // Utterances asked for before the engine was ready; spoken once it is.
    private val waiting = mutableListOf<String>()
    private var ready = false

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) waiting.toList().also { waiting.clear() }.forEach(::enqueue)
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                _isSpeaking.value = true
            }

            override fun onDone(utteranceId: String?) {
                if (!tts.isSpeaking) _isSpeaking.value = false
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                _isSpeaking.value = false
            }
        })
    }

    fun speak(text: String) {
        stop()
        enqueue(text)
    }

    fun addStreamingText(text: String) {
        streamBuffer.append(text)
        val end = streamBuffer.indexOfLast { it in SENTENCE_ENDS }
        if (end >= 0) {
            enqueue(streamBuffer.substring(0, end + 1))
            streamBuffer.delete(0, end + 1)
        }
    }

    /**
     * Speaks what is left of a stream once it ends without a sentence end.
     */
    fun finishStreaming() {
        enqueue(streamBuffer.toString())
        streamBuffer.clear()
    }

    fun stop() {
        streamBuffer.clear()
        waiting.clear()
        tts.stop()
        _isSpeaking.value = false
    }

    fun setLanguage(locale: Locale) {
        tts.language = locale
    }

    fun shutdown() {
        stop()
        tts.shutdown()
    }

    private fun enqueue(text: String) {
        if (text.isBlank()) return
        if (!ready) {
            waiting += text
            return
        }
        _isSpeaking.value = true
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString())
    }

    private companion object {
        val SENTENCE_ENDS = setOf('.', '!', '?', '\n')
    }
}
