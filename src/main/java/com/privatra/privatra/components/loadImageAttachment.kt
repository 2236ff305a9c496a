/*
 * Reads file details for a chosen image, stores them in the attachment state and turns on the file
 * preview, the same steps loadDocumentAttachment takes.
 */
package com.privatra.privatra.components

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.privatra.privatra.utils.FileUtils

internal suspend fun loadImageAttachment(
    context: Context,
    uri: Uri,
    attachmentInfo: MutableState<FileUtils.FileInfo?>,
    showFilePreview: MutableState<Boolean>
) {
    val fileInfo = FileUtils.getFileInfo(context, uri)
    attachmentInfo.value = fileInfo
    showFilePreview.value = true
}
