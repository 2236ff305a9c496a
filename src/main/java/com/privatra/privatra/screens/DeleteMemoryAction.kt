/*
 * Deletes one memory when invoked, launching the work on the given scope so the caller returns at
 * once. It removes the row and its stored chunks from the database and drops the memory's chunks
 * from the RAG manager. Any chunks still stored are then handed back to the manager.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.util.Log
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.embedding.RagServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMemoryAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val mem: MemoryDocument,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            val db = PrivaTraDatabase.getDatabase(context)
            val ragManager = RagServiceManager.getInstance(context)
            try {
                db.memoryDao().delete(mem)
                db.memoryDao().deleteChunksForDoc(mem.id)
                ragManager.removeGlobalDocumentChunks(mem.id)
                // The restore runs only when chunks remain; if none are left, the manager is not
                // called again.
                val restored = db.memoryDao().getAllChunks()
                if (restored.isNotEmpty()) ragManager.restoreGlobalDocumentsFromChunks(restored)
            } catch (e: Exception) {
                Log.w("SettingsScreen", "Failed to delete memory ${mem.id}: ${e.message}")
            }
        }
    }
}
