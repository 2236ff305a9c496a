/*
 * Rebuilds every memory's embeddings by clearing global RAG documents, marking all entries pending
 * with zero chunks, deleting all chunks, then running the processor and waiting on its shared
 * processing flag. Whatever happens, the dialog flag is cleared on the main thread.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryProcessor
import com.privatra.privatra.embedding.RagServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

internal suspend fun reembedAfterMemoryEnable(
    context: Context,
    db: PrivaTraDatabase,
    showReembedDialogGlobal: MutableState<Boolean>
) {
    val ragServiceManager = RagServiceManager.getInstance(context)
    try {
        ragServiceManager.clearGlobalDocuments()

        val entries = db.memoryDao().getAllMemory().first()
        entries.forEach { entry ->
            // A failed reset of one entry does not stop the others
            try {
                db.memoryDao().update(entry.copy(status = "PENDING", chunkCount = 0))
            } catch (e: Exception) {
            }
        }
        try {
            // Chunk deletion errors are swallowed, so reprocessing still starts.
            db.memoryDao().deleteAllChunks()
        } catch (e: Exception) {
        }

        val processor = MemoryProcessor(context, db)
        processor.processPending()

        // Give processing a moment to start before waiting for it to finish
        try {
            // Waits up to five seconds for the flag to turn true. If it never does, the next wait
            // may return at once.
            withTimeoutOrNull(5000L) { MemoryProcessor.processing.first { it } }
        } catch (e: Exception) {
        }

        // Suspends with no time limit until processing reports false.
        MemoryProcessor.processing.first { !it }
    } catch (e: Exception) {
        Log.w("SettingsScreen", "Re-embedding after memory enable failed: ${e.message}")
    } finally {
        // The Compose state flag is written on the main dispatcher.
        withContext(Dispatchers.Main) {
            showReembedDialogGlobal.value = false
        }
    }
}
