/*
 * Stores the text of a user-picked file as a PENDING memory document and runs memory processing.
 * Unsupported types, failed extraction and thrown errors each lead to a failure toast. The preview
 * state is reset in every outcome, so the preview closes and the picked file is forgotten even
 * after a failure.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.privatra.privatra.R
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.data.MemoryProcessor
import com.privatra.privatra.utils.FileUtils

internal suspend fun uploadPickedFile(context: Context, keyboardController: SoftwareKeyboardController?, pickedFileInfo: MutableState<FileUtils.FileInfo?>, showPickedFilePreview: MutableState<Boolean>) {
    try {
        val db = PrivaTraDatabase.getDatabase(context)
        val fileInfo = pickedFileInfo.component1()
        // A null picked file throws here and lands in the catch, where it is reported as an upload
        // failure.
        if (FileUtils.isFileTypeSupportedForMemory(fileInfo!!.type)) {
            val content = FileUtils.extractTextContent(context, fileInfo!!.uri, fileInfo!!.type)
            // Only a null result from extraction counts as a failed read.
            if (content != null) {
                // The id is just the millisecond time, the same scheme that pasted memories use.
                val docId = "mem_" + System.currentTimeMillis()
                val doc = MemoryDocument(docId, fileInfo!!.name, content, "uploaded", System.currentTimeMillis(), "PENDING", 0)
                db.memoryDao().insert(doc)
                // Attempt to process pending memory docs
                val processor = MemoryProcessor(context, db)
                processor.processPending()
                keyboardController?.hide()
                Toast.makeText(context, context.getString(R.string.memory_upload_success), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, context.getString(R.string.memory_upload_failed), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, context.getString(R.string.memory_upload_unsupported_type), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // The exception is logged under the SettingsScreen tag, with only its message.
        Log.w("SettingsScreen", "Failed inserting uploaded memory: ${e.message}")
        Toast.makeText(context, context.getString(R.string.memory_upload_failed), Toast.LENGTH_SHORT).show()
    } finally {
        // Close preview
        showPickedFilePreview.value = false
        pickedFileInfo.value = null
    }
}
