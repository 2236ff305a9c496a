/*
 * Runs one model initialization on the helper and reports the result through Compose state shared
 * with the screen.
 */
package com.privatra.privatra.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privatra.privatra.R
import com.privatra.privatra.imagegen.ImageGeneratorHelper
import com.privatra.privatra.imagegen.ModelInfo

/**
 * Loads [model] into [helper] for [ImageGeneratorScreen], then updates the
 * loaded/loading state and sets an error message if loading failed.
 */
internal class ImageGeneratorModelLoader(
    private val helper: ImageGeneratorHelper,
    private val model: ModelInfo,
    private val context: Context,
    private val useGpu: MutableState<Boolean>,
    private val isModelLoaded: MutableState<Boolean>,
    private val isModelLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) {
    suspend fun load() {
        // Suspends until initialize returns; useGpu is read once here, so a later toggle only
        // applies to a later load.
        val success = helper.initialize(model.path, useGpu.value)
        isModelLoaded.value = success
        // The loading flag is only cleared here, never set, and it is cleared on success and
        // failure alike.
        isModelLoading.value = false
        if (!success) {
            errorMessage.value = context.getString(R.string.image_generator_failed_load)
        }
    }
}
