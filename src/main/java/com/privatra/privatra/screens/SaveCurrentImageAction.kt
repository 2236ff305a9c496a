/*
 * Saves the bitmap on the pager's current page through the generator helper and reports the
 * outcome: a null result from saveImageToGallery sets the shared error message, and any other
 * result shows a saved snackbar.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.privatra.privatra.R
import com.privatra.privatra.imagegen.ImageGeneratorHelper

/**
 * Encapsulates saving the bitmap currently shown in the pager to the
 * device gallery. Bundles the save and its success message behind one
 * callable.
 */
internal class SaveCurrentImageAction(
    private val generatedImages: SnapshotStateList<Bitmap>,
    private val pagerState: PagerState,
    private val imageGeneratorHelper: ImageGeneratorHelper,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Requires currentPage to be below generatedImages.size; on the empty slot past the last
        // image this index is out of range.
        val currentBitmap = generatedImages[pagerState.currentPage]
        val saveResult = imageGeneratorHelper.saveImageToGallery(currentBitmap, "Generated Image")
        if (saveResult == null) {
            errorMessage.value = context.getString(R.string.image_generator_error)
        } else {
            // Suspends until the snackbar is dismissed or times out.
            snackbarHostState.showSnackbar(context.getString(R.string.image_generator_saved))
        }
    }
}
