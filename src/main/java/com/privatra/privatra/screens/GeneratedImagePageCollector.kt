/*
 * Watches the pager's current page for as long as the caller's coroutine runs and starts a
 * generation coroutine when the user reaches the end of the list. The shared isGenerating flag
 * keeps generations one at a time: it is checked before launching, checked again inside the
 * coroutine and cleared in finally. Settings are read from their state holders only when
 * generation starts.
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
import kotlinx.coroutines.launch

/**
 * Observes the pager's current page and, when it is the last
 * available image (or the next slot past the end of the list), kicks off
 * generation of one more image. Skipped entirely while a generation is
 * already in flight.
 */
internal class GeneratedImagePageCollector(
    private val pagerState: PagerState,
    private val generatedImages: SnapshotStateList<Bitmap>,
    private val coroutineScope: CoroutineScope,
    private val isGenerating: MutableState<Boolean>,
    private val imageGeneratorHelper: ImageGeneratorHelper,
    private val currentGenerationIndex: MutableIntState,
    private val promptText: MutableState<String>,
    private val iterations: MutableIntState,
    private val inputImageBitmap: MutableState<Bitmap?>,
    private val denoiseStrength: MutableState<Float>,
    private val useGpu: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) {
    /**
     * Returns only when the calling coroutine is cancelled; snapshotFlow emits only when
     * currentPage changes, so staying on one page starts no repeated runs.
     */
    suspend operator fun invoke() {
        snapshotFlow { pagerState.currentPage }
            .collect { currentPage ->
                val shouldGenerate = (currentPage < generatedImages.size &&
                        currentPage == generatedImages.size - 1 &&
                        !isGenerating.value) ||
                        (currentPage == generatedImages.size &&
                                !isGenerating.value)

                // With three images, page 2 (the last image) or page 3 (the empty slot) starts
                // generation; page 1 does not.
                if (shouldGenerate) {
                    coroutineScope.launch {
                        // Checked again because the flag may have been set between the check in
                        // collect and this coroutine starting.
                        if (isGenerating.value) return@launch

                        isGenerating.value = true
                        // Set before adding, so it equals the index the new bitmap will take.
                        currentGenerationIndex.intValue = generatedImages.size
                        try {
                            val seed = (0..999999).random()
                            val newBitmap = imageGeneratorHelper.generateImage(
                                prompt = promptText.value,
                                iterations = iterations.intValue,
                                seed = seed,
                                inputImage = inputImageBitmap.value,
                                denoiseStrength = denoiseStrength.value,
                                useGpu = useGpu.value
                            )
                            newBitmap?.let { generatedImages.add(it) }
                        } catch (e: Exception) {
                            errorMessage.value = e.message
                        } finally {
                            // Cleared after success, a null result or an error alike, so a later
                            // page change can start another generation.
                            isGenerating.value = false
                        }
                    }
                }
            }
    }
}
