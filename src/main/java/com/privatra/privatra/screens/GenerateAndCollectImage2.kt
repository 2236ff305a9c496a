package com.privatra.privatra.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.privatra.privatra.R
import com.privatra.privatra.imagegen.ImageGeneratorHelper

private suspend fun generateAndCollectImage(
    helper: ImageGeneratorHelper,
    generatedImages: SnapshotStateList<Bitmap>,
    context: Context,
    promptText: androidx.compose.runtime.MutableState<String>,
    iterations: MutableIntState,
    seed: MutableIntState,
    inputImageBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    denoiseStrength: androidx.compose.runtime.MutableState<Float>,
    useGpu: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    isGenerating: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val bitmap = helper.generateImage(
            promptText.value, // Use the actual prompt text
            iterations.intValue,
            seed.intValue,
            inputImageBitmap.value,
            denoiseStrength.value,
            useGpu.value
        )
        // A null bitmap is a failure without an exception: nothing is added and the generic error
        // is shown.
        if (bitmap != null) {
            generatedImages.add(bitmap)
        } else {
            errorMessage.value = context.getString(R.string.image_generator_error)
        }
    } catch (exception: Exception) {
        // An exception without a message falls back to the generic error string.
        errorMessage.value = exception.message ?: context.getString(R.string.image_generator_error)
    } finally {
        // Runs on success, null result and exception alike, so the generating flag is always
        // cleared.
        isGenerating.value = false
    }
}
