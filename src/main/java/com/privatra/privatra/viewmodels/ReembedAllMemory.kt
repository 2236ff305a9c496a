/*
 * Rebuilds memory embeddings from scratch. It clears the global RAG documents, marks every memory
 * PENDING with zero chunks, deletes all chunks, then starts the MemoryProcessor and waits for it
 * to report that processing has stopped. The finally block calls onReembedFinished on the main
 * dispatcher whatever the outcome.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryProcessor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

internal suspend fun ChatViewModel.reembedAllMemory(db: PrivaTraDatabase) {
    try {
        ragServiceManager.clearGlobalDocuments()

        val memories = db.memoryDao().getAllMemory().first()
        // Mark them pending
        memories.forEach { memory ->
            try {
                // A failed update is swallowed, so one bad row does not stop the others from being
                // reset.
                db.memoryDao().update(memory.copy(status = "PENDING", chunkCount = 0))
            } catch (e: Exception) {
            }
        }

        try {
            db.memoryDao().deleteAllChunks()
        } catch (e: Exception) {
        }

        val memProcessor = MemoryProcessor(context, db)
        // This picks up the rows just marked PENDING, so the reset above must happen first.
        memProcessor.processPending()

        // On timeout, withTimeoutOrNull returns null and execution moves on to waiting for
        // processing to stop.
        try {
            // Give processing up to five seconds to start
            withTimeoutOrNull(5000L) {
                ProcessingFirstCheck()(this)
            }
        } catch (e: Exception) {}

        // Wait until processing is no longer running
        MemoryProcessor.processing.first { !it }
    } catch (e: CancellationException) {
    } catch (e: Exception) {
        Log.w("ChatViewModel", "Re-embedding failed: ${e.message}")
    } finally {
        // NonCancellable lets the callback still run after the coroutine has been cancelled.
        withContext(Dispatchers.Main + NonCancellable) {
            onReembedFinished()
        }
    }
}
