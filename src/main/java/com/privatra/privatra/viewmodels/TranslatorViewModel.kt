/*
 * Holds the input text and the two chosen languages as flows that the screen writes. It builds a
 * translation prompt from them and runs it through ToolViewModel's launchTask and generate, so
 * only one task runs at a time and the answer streams into result. For speech, one task makes two
 * generate calls: the transcription streams into input, then that text is translated.
 */
package com.privatra.privatra.viewmodels

import android.content.Context
import com.privatra.privatra.inference.InferenceService
import com.privatra.privatra.screens.Language
import com.privatra.privatra.screens.supportedLanguages
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Translates typed text, or speech that the model first writes down, from the source language
 * (null: the model detects it) into the target language.
 */
class TranslatorViewModel(context: Context, inferenceService: InferenceService) : ToolViewModel(context, inferenceService) {
    val input = MutableStateFlow("")
    /**
     * Null tells the prompt to let the model detect the language.
     */
    val sourceLanguage = MutableStateFlow<Language?>(null)
    /**
     * first throws at construction if supportedLanguages has no entry with code "en".
     */
    val targetLanguage = MutableStateFlow(supportedLanguages.first { it.code == "en" })

    fun translate() {
        val text = input.value
        if (text.isBlank()) return
        val prompt = translationPrompt(text, sourceLanguage.value, targetLanguage.value)
        launchTask { generate(it, prompt) }
    }

    /**
     * Writes the speech into the input, then translates it.
     */
    fun translateSpeech(audio: ByteArray) {
        // Both languages are read before launching, so a change made during the task does not
        // affect it.
        val source = sourceLanguage.value
        val target = targetLanguage.value
        launchTask { model ->
            val heard = generate(model, transcriptionPrompt(source), audio, input)
            // A blank transcription ends the task, leaving result empty as launchTask cleared it.
            if (heard.isNotBlank()) generate(model, translationPrompt(heard, source, target))
        }
    }

    companion object {
        fun translationPrompt(text: String, source: Language?, target: Language): String {
            val from = source?.let { englishName(it) } ?: "the language it is written in"
            return prompt("Translate the user's text from $from into ${englishName(target)}. Answer with the translation only.", text)
        }

        /**
         * Example: code "de" gives "German".
         */
        fun englishName(language: Language): String = Locale.forLanguageTag(language.code).getDisplayName(Locale.ENGLISH)
    }
}
