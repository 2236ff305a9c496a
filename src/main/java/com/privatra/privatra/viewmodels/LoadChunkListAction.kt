package com.privatra.privatra.viewmodels

import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryChunkEmbedding

/** Loads the full list of memory chunks from the database. */
class LoadChunkListAction(
    private val db: PrivaTraDatabase
) {
    /**
     * Loads every stored chunk in one call, with no paging or filtering.
     */
    suspend fun run(): List<MemoryChunkEmbedding> = db.memoryDao().getAllChunks()
}
