/*
 * True only when chunks exist and at least one was embedded by another model.
 */
package com.privatra.privatra.screens

import com.privatra.privatra.data.PrivaTraDatabase

internal suspend fun needsReembed(db: PrivaTraDatabase, currentModel: String): Boolean {
    val chunks = db.memoryDao().getAllChunks()
    return chunks.isNotEmpty() && chunks.any { it.embeddingModel != currentModel }
}
