/*
 * Wraps an ImageGeneratorHelper as a DisposableEffectResult so that Compose calls the helper's
 * close method when the effect is disposed.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.DisposableEffectResult
import com.privatra.privatra.imagegen.ImageGeneratorHelper

/** Closes the image-generation helper when [ImageGeneratorScreen] leaves composition. */
internal class ImageGeneratorHelperDisposable(
    private val imageGeneratorHelper: ImageGeneratorHelper,
) : DisposableEffectResult {
    override fun dispose() {
        imageGeneratorHelper.close()
    }
}
