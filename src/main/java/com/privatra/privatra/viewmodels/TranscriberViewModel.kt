package com.privatra.privatra.viewmodels

import android.content.Context
import com.privatra.privatra.inference.InferenceService

/**
 * Writes down the speech of a recording or an audio file.
 */
class TranscriberViewModel(context: Context, inferenceService: InferenceService) : ToolViewModel(context, inferenceService) {
    fun transcribe(audio: ByteArray) {
        launchTask { generate(it, transcriptionPrompt(null), audio) }
    }
}
