/*
 * Reacts to each page index a flow emits. When the viewer is on the last image or one past it and
 * nothing is generating, it launches generateImageCoroutine in the given scope. emit returns
 * without waiting for that generation, so collection keeps pace with page changes while the image
 * is produced in the background.
 */
package com.privatra.privatra.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.privatra.privatra.imagegen.ImageGeneratorHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class GenerationCompletionCollector(
    private val generatedImages: SnapshotStateList<Bitmap>,
    private val coroutineScope: CoroutineScope,
    private val isGenerating: MutableState<Boolean>,
    private val imageGeneratorHelper: ImageGeneratorHelper,
    private val currentGenerationIndex: MutableIntState,
    private val promptText: MutableState<String>,
    private val iterations: MutableIntState,
    private val useGpu: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Generate next image when user is near the end of available images
        // or when they're at the end of current images
        val isNearEnd = value < generatedImages.size && value == generatedImages.size - 1 && !isGenerating.value
        val isAtEnd = value == generatedImages.size && !isGenerating.value
        
        if (isNearEnd || isAtEnd) {
            // generateImageCoroutine checks isGenerating again, so it skips the run if the flag
            // was set before the launched coroutine starts.
            coroutineScope.launch {
                generateImageCoroutine(
                    generatedImages = generatedImages,
                    imageGeneratorHelper = imageGeneratorHelper,
                    isGenerating = isGenerating,
                    currentGenerationIndex = currentGenerationIndex,
                    promptText = promptText,
                    iterations = iterations,
                    useGpu = useGpu,
                    errorMessage = errorMessage
                )
            }
        }
    }
}
