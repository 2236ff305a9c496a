package com.privatra.privatra.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.privatra.privatra.R
import com.privatra.privatra.utils.FileUtils

/**
 * Processes a file picked via SAF.
 * Loads its file info, keeps it with the picked URI and shows the preview;
 * shows a toast if the info can't be read.
 */
internal suspend fun handlePickedDocument(
    context: Context,
    selectedUri: Uri,
    pickedFileInfo: MutableState<FileUtils.FileInfo?>,
    showPickedFilePreview: MutableState<Boolean>
) {
    val info = FileUtils.getFileInfo(context, selectedUri)
    // On unreadable info, the earlier picked file and preview state stay untouched.
    if (info == null) {
        Toast.makeText(context, context.getString(R.string.memory_upload_failed), Toast.LENGTH_SHORT).show()
        return
    }
    // Stores the URI that was picked, whatever URI the loaded info held, before showing the
    // preview so it never shows empty info.
    pickedFileInfo.value = info.copy(uri = selectedUri)
    showPickedFilePreview.value = true
}
