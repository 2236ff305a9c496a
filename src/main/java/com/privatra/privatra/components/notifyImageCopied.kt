package com.privatra.privatra.components

import android.content.Context

internal suspend fun notifyImageCopied(context: Context) {
    // The clip is left as copyImageToClipboard set it; a text clip here would replace the image.
    android.widget.Toast.makeText(
        context,
        context.getString(com.privatra.privatra.R.string.image_copied_to_clipboard),
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
