/*
 * Saves the full-screen image to the gallery by delegating to saveImageToGallery.
 */
package com.privatra.privatra.components

import android.content.Context
import android.net.Uri

internal suspend fun saveFullScreenImage(context: Context, imageUri: Uri) {
    saveImageToGallery(context, imageUri)
}
