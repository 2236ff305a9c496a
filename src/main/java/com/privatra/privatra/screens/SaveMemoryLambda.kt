/*
 * Saves an edited memory and re-embeds it. It rewrites the row with the new text and a PENDING
 * status, and removes the old chunks from both the database and the RAG manager. A MemoryProcessor
 * then handles pending memories, after which a toast confirms and the dialog closes.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.data.MemoryProcessor
import com.privatra.privatra.embedding.RagServiceManager
import kotlinx.coroutines.CoroutineScope

internal class SaveMemoryLambda(
    private val context: Context,
    private val mem: MemoryDocument,
    private val updatedContent: String,
    private val showEditDialog: MutableState<Boolean>,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val db = PrivaTraDatabase.getDatabase(context)
        val ragManager = RagServiceManager.getInstance(context)
        try {
            // The copy keeps mem.id, so the chunk removals below match this memory; only the
            // content and status change.
            db.memoryDao().update(mem.copy(content = updatedContent, status = "PENDING"))
            db.memoryDao().deleteChunksForDoc(mem.id)
            ragManager.removeGlobalDocumentChunks(mem.id)
            val processor = MemoryProcessor(context, db)
            processor.processPending()
            Toast.makeText(
                context,
                "Memory updated and re-embedded",
                Toast.LENGTH_SHORT,
            )
                .show()
            showEditDialog.value = false
        } catch (e: Exception) {
            // On failure, the dialog stays open because the close on the success path is skipped.
            Log.e("SettingsScreen", "Failed to update memory: ${e.message}")
            Toast.makeText(context, "Failed to update memory", Toast.LENGTH_SHORT).show()
        }
    }
}
