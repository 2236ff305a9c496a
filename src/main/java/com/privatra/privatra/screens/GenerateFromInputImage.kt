/*
 * Runs one image generation from the prompt, step count, seed, optional input bitmap, denoise
 * strength and GPU flag, and appends the result to the shared image list. A null result or a
 * thrown exception becomes a message in errorMessage, and the finally block clears isGenerating on
 * every exit.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.privatra.privatra.R
import com.privatra.privatra.imagegen.ImageGeneratorHelper

suspend fun generateFromInputImage(
    imageGeneratorHelper: ImageGeneratorHelper,
    generatedImages: SnapshotStateList<Bitmap>,
    context: Context,
    promptText: MutableState<String>,
    iterations: MutableIntState,
    seed: MutableIntState,
    inputImageBitmap: MutableState<Bitmap?>,
    denoiseStrength: MutableState<Float>,
    useGpu: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isGenerating: MutableState<Boolean>
) {
    try {
        imageGeneratorHelper.generateImage(promptText.value, iterations.intValue, seed.intValue, inputImageBitmap.value, denoiseStrength.value, useGpu.value)?.let { bmp ->
            generatedImages.add(bmp)
        } ?: run { errorMessage.value = context.getString(R.string.image_generator_error) }
    } catch (e: Exception) {
        // An exception without a message falls back to the same string resource used for a null
        // bitmap.
        errorMessage.value = e.message ?: context.getString(R.string.image_generator_error)
    } finally {
        // This function only clears the flag and never sets it to true.
        isGenerating.value = false
    }
}
