package com.privatra.privatra.inference

import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privatra.privatra.data.LLMModel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import java.io.File

class OnnxInferenceService {

    fun generateResponseStreamWithSession(
        prompt: String,
        model: LLMModel,
        images: List<Bitmap> = emptyList()
    ): Flow<String> = callbackFlow {
        val useVision = images.isNotEmpty()
        var enhancedPrompt = prompt

        // Runs generation and forwards every produced token into the flow
        val generatorJob = launch {
            try {
                if (useVision) {
                    runGenerationWithVision(enhancedPrompt, model, images) { token ->
                        trySend(token)
                    }
                } else {
                    generateResponseStream(enhancedPrompt, model).collect { token ->
                        trySend(token)
                    }
                }
                // A normal finish ends the flow. The catch below closes it with the error instead,
                // so the collector sees the exception.
                close()
            } catch (e: Exception) {
                Log.e(TAG, "Generation error", e)
                close(e)
            }
        }

        // Cancels the generator when the collector stops or the flow closes. Without this block,
        // callbackFlow would complete at once instead of waiting for tokens.
        awaitClose { generatorJob.cancel() }
    }

    private fun loadModelInternal(configFile: File): Map<String, Any>? {
        // A missing config gives null rather than an exception.
        if (!configFile.exists()) return null
        val config = Gson().fromJson<Map<String, Any>>(configFile.readText(), object : TypeToken<Map<String, Any>>() {}.type)
        return config
    }

    private fun sampleToken(probs: List<Float>): Int {
        // Token indices ordered from most to least probable
        val sortedIndices = probs.indices.sortedByDescending { probs[it] }
        // Greedy choice of the most probable index. Empty probabilities fall back to token 0.
        return sortedIndices.firstOrNull() ?: 0
    }
}
