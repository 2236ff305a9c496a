/*
 * Launches the document picker with a MIME filter that accepts any file type.
 */
package com.privatra.privatra.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun openDocumentPicker(documentPickerLauncher: ManagedActivityResultLauncher<String, Uri?>) {
    documentPickerLauncher.launch("*/*")
}
