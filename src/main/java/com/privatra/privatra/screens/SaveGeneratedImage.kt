/*
 * Saves the image currently shown in the pager to the gallery, then reports success with a
 * snackbar or failure through the shared error message state.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.privatra.privatra.R
import com.privatra.privatra.imagegen.ImageGeneratorHelper

private suspend fun saveGeneratedImage(
    generatedImages: SnapshotStateList<Bitmap>,
    pagerState: PagerState,
    helper: ImageGeneratorHelper,
    snackbarHostState: SnackbarHostState,
    context: Context,
    errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    // The pager's current page is used directly as the list index, so it must be a valid index
    // into generatedImages.
    val bitmap = generatedImages[pagerState.currentPage]
    val uri = helper.saveImageToGallery(bitmap, "Generated Image")
    if (uri != null) {
        // showSnackbar suspends until the snackbar is dismissed.
        snackbarHostState.showSnackbar(context.getString(R.string.image_generator_saved))
    } else {
        errorMessage.value = context.getString(R.string.image_generator_error)
    }
}
