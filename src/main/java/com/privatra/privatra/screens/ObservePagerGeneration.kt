/*
 * Links a pager to on-demand generation. Page changes become a flow, and
 * GenerationCompletionCollector receives it and starts new images as the viewer reaches the end.
 * The call suspends for as long as collection lasts, so the caller's coroutine stays busy until it
 * is cancelled.
 */
package com.privatra.privatra.screens

import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.privatra.privatra.imagegen.ImageGeneratorHelper
import kotlinx.coroutines.CoroutineScope

// Watches the current pager page and generates more images as the user reaches the end
suspend fun observePagerGeneration(
    pagerState: PagerState,
    generatedImages: SnapshotStateList<Bitmap>,
    coroutineScope: CoroutineScope,
    isGenerating: MutableState<Boolean>,
    imageGeneratorHelper: ImageGeneratorHelper,
    currentGenerationIndex: MutableIntState,
    promptText: MutableState<String>,
    iterations: MutableIntState,
    useGpu: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // snapshotFlow emits the current page when collection starts. After that it emits only when
    // currentPage changes to a different value, so each new page is checked once.
    snapshotFlow { pagerState.currentPage }.collect(GenerationCompletionCollector(
        generatedImages = generatedImages,
        coroutineScope = coroutineScope,
        isGenerating = isGenerating,
        imageGeneratorHelper = imageGeneratorHelper,
        currentGenerationIndex = currentGenerationIndex,
        promptText = promptText,
        iterations = iterations,
        useGpu = useGpu,
        errorMessage = errorMessage
    ))
}
