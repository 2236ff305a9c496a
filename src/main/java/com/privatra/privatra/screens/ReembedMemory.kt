/*
 * Rebuilds memory embeddings by clearing global RAG documents, resetting every stored memory to
 * pending with zero chunks, deleting all chunks, and restarting pending processing. It then
 * suspends until the shared processing flag turns true and back to false. Errors are logged, the
 * dialog is closed in every case, and a toast follows.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.privatra.privatra.R
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryProcessor
import com.privatra.privatra.embedding.RagServiceManager
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

suspend fun reembedMemory(context: Context, db: PrivaTraDatabase, showReembedDialog: MutableState<Boolean>) {
    try {
        val ragManager = RagServiceManager.getInstance(context)
        ragManager.clearGlobalDocuments()
        val all = db.memoryDao().getAllMemory().first()
        // Each update failure is swallowed so one bad row does not stop the rest from being reset.
        all.forEach { m ->
            try { db.memoryDao().update(m.copy(status = "PENDING", chunkCount = 0)) } catch (_: Exception) {}
        }
        try { db.memoryDao().deleteAllChunks() } catch (_: Exception) {}
        val proc = MemoryProcessor(context, db)
        proc.processPending()
        // Wait briefly for processing to start, then until it has finished
        try {
            // Waits at most 5000 ms for processing to report true.
            withTimeoutOrNull(5000L) {
                MemoryProcessor.processing.first { it }
            }
        } catch (_: Exception) {}
        // Suspends with no timeout until the flag reads false.
        MemoryProcessor.processing.first { !it }
    } catch (e: Exception) {
        Log.w("SettingsScreen", "Re-embedding from settings failed: ${e.message}")
    } finally {
        showReembedDialog.value = false
        // The toast is posted to the main looper because this suspend function may run off the
        // main thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, context.getString(R.string.reembedding_memory_done), Toast.LENGTH_SHORT).show()
        }
    }
}
