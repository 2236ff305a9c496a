/*
 * Shows a short toast with the localized failed-to-copy message and leaves the clipboard
 * untouched.
 */
package com.privatra.privatra.components

import android.content.Context

internal suspend fun notifyImageCopyFailed(context: Context) {
    android.widget.Toast.makeText(
        context,
        context.getString(com.privatra.privatra.R.string.failed_to_copy_image),
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
