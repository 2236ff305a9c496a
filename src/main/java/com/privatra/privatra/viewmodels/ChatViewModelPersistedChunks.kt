/*
 * Fetches all memory chunk embeddings through the memory DAO of the database obtained from the
 * given context.
 */
package com.privatra.privatra.viewmodels

import com.privatra.privatra.data.MemoryChunkEmbedding

private suspend fun ChatViewModel.persistedChunks(context: android.content.Context): List<MemoryChunkEmbedding> {
        val database = com.privatra.privatra.data.PrivaTraDatabase.getDatabase(context)
        return database.memoryDao().getAllChunks()
    }
