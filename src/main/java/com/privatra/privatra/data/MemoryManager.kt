package com.privatra.privatra.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.privatra.privatra.screens.DeleteMemoryAction
import com.privatra.privatra.screens.SaveMemoryContent
import kotlinx.coroutines.coroutineScope

/**
 * Deletes and edits memory documents, with their chunks and index entries; each returns once
 * the work is done.
 */
class MemoryManager(private val context: Context) {
    suspend fun deleteDocument(doc: MemoryDocument) = coroutineScope {
        DeleteMemoryAction(this, context, doc)()
    }

    suspend fun updateDocument(doc: MemoryDocument, newContent: String) = coroutineScope {
        SaveMemoryContent(this, context, doc, mutableStateOf(true))(newContent)
    }
}
