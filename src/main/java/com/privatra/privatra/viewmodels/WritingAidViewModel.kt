/*
 * Turns the user's text and a chosen tone into one rewrite prompt and runs it through the
 * inherited launchTask and generate; blank input starts nothing.
 */
package com.privatra.privatra.viewmodels

import android.content.Context
import com.privatra.privatra.inference.InferenceService
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Rewrites the user's text in the chosen [WritingMode].
 */
class WritingAidViewModel(context: Context, inferenceService: InferenceService) : ToolViewModel(context, inferenceService) {
    val input = MutableStateFlow("")
    val mode = MutableStateFlow(WritingMode.FRIENDLY)

    fun process() {
        val text = input.value
        if (text.isBlank()) return
        val prompt = writingPrompt(text, mode.value)
        launchTask { generate(it, prompt) }
    }

    companion object {
        /**
         * Each WritingMode maps to one tone phrase inside a fixed instruction; the when has no
         * else, so a new mode will not compile until it gets a branch here.
         */
        fun writingPrompt(text: String, mode: WritingMode): String {
            val tone = when (mode) {
                WritingMode.FRIENDLY -> "friendly and warm"
                WritingMode.PROFESSIONAL -> "professional and polite"
                WritingMode.CONCISE -> "concise, keeping only what matters"
            }
            return prompt("Rewrite the user's text to be $tone. Keep its meaning and its language, and answer with the rewritten text only.", text)
        }
    }
}
