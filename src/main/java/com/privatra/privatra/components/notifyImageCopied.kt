package com.privatra.privatra.components

import android.content.Context

private suspend fun notifyImageCopied(context: Context) {
    val clipboard =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
    // Overwrites the current primary clip with a plain-text clip labelled "Image".
    clipboard.setPrimaryClip(
        android.content.ClipData.newPlainText(
            "Image",
            context.getString(com.privatra.privatra.R.string.image_copied_clipboard)
        )
    )
    // Shown only after setPrimaryClip returns without throwing.
    android.widget.Toast.makeText(
        context,
        context.getString(com.privatra.privatra.R.string.image_copied_to_clipboard),
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
