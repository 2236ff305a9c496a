/*
 * Starts one text-to-image generation with a random seed unless one is already running, and
 * appends the bitmap to the shared list. While it runs it holds isGenerating true. Exceptions go
 * to errorMessage.
 */
package com.privatra.privatra.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.privatra.privatra.imagegen.ImageGeneratorHelper

suspend fun generateImageCoroutine(
    generatedImages: SnapshotStateList<Bitmap>,
    imageGeneratorHelper: ImageGeneratorHelper,
    isGenerating: MutableState<Boolean>,
    currentGenerationIndex: MutableIntState,
    promptText: MutableState<String>,
    iterations: MutableIntState,
    useGpu: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // Skip if a generation is already running
    if (!isGenerating.value) {
        isGenerating.value = true
        // Records the index the new image will take: with 3 images in the list, it is 3.
        currentGenerationIndex.intValue = generatedImages.size
        try {
            // The range is inclusive, so the seed is one of 1,000,000 values.
            val seed = (0..999999).random()
            // Input image and denoise strength keep their defaults
            imageGeneratorHelper.generateImage(promptText.value, iterations.intValue, seed, useGpu = useGpu.value)?.let {
                // A null result adds nothing and leaves errorMessage as it was.
                generatedImages.add(it)
            }
        } catch (e: Exception) {
            errorMessage.value = e.message
        } finally {
            isGenerating.value = false
        }
    }
}
