/*
 * Copies the full-screen image to the clipboard by delegating to copyImageToClipboard.
 */
package com.privatra.privatra.components

import android.content.Context
import android.net.Uri

internal suspend fun copyFullScreenImage(context: Context, imageUri: Uri) {
    copyImageToClipboard(context, imageUri)
}
