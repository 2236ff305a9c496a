package com.privatra.privatra.data

import android.content.Context
import android.util.Log
import com.privatra.privatra.embedding.RagServiceManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Turns PENDING memory documents into embedded chunks with the loaded embedding model, in the
 * background; processing tells whether any run is going on. Without an embedding model the
 * documents stay PENDING until one is chosen.
 */
class MemoryProcessor(private val context: Context, private val db: PrivaTraDatabase) {
    fun processPending() {
        // Raised before the work starts, so a caller that waits on it sees the run.
        _processing.value = runs.incrementAndGet() > 0
        scope.launch {
            try {
                process()
            } catch (e: Exception) {
                Log.w("MemoryProcessor", "Processing memory failed: ${e.message}")
            } finally {
                _processing.value = runs.decrementAndGet() > 0
            }
        }
    }

    // Runs may overlap; a document's chunks have fixed ids, so embedding it twice stores it once.
    private suspend fun process() {
        val rag = RagServiceManager.getInstance(context)
        rag.initializeAsync().join()
        val model = rag.embeddingModel ?: return
        for (doc in db.memoryDao().getPendingDocuments()) {
            val chunks = chunkText(doc.content).mapIndexedNotNull { i, text ->
                rag.embed(text, isQuery = false)?.let { MemoryChunkEmbedding("${doc.id}_$i", doc.id, i, text, RagServiceManager.encode(it), model) }
            }
            db.memoryDao().deleteChunksForDoc(doc.id)
            db.memoryDao().insertChunks(chunks)
            db.memoryDao().update(doc.copy(status = "EMBEDDED", chunkCount = chunks.size))
            rag.restoreGlobalDocumentsFromChunks(chunks)
        }
    }

    companion object {
        private val _processing = MutableStateFlow(false)
        val processing: StateFlow<Boolean> = _processing
        private val runs = AtomicInteger()
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private const val CHUNK_WORDS = 100
        private const val OVERLAP_WORDS = 20

        /**
         * Windows of 100 words, each repeating the last 20 of the one before, so a fact that
         * falls on a boundary is whole in one of them.
         */
        fun chunkText(text: String): List<String> {
            val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) return emptyList()
            return (0 until maxOf(1, words.size - OVERLAP_WORDS) step CHUNK_WORDS - OVERLAP_WORDS).map { start ->
                words.subList(start, minOf(words.size, start + CHUNK_WORDS)).joinToString(" ")
            }
        }
    }
}
