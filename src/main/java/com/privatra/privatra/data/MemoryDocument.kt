package com.privatra.privatra.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A text kept in memory. metadata names its source ("uploaded", "pasted", "chat_import");
 * status is "PENDING" until its chunks are embedded.
 */
@Entity(tableName = "memory_documents")
data class MemoryDocument(
    @PrimaryKey val id: String,
    val fileName: String,
    val content: String,
    val metadata: String,
    val createdAt: Long,
    val status: String,
    val chunkCount: Int
)

/**
 * One embedded chunk of a document, tagged with the model that embedded it so a model change
 * can be detected.
 */
@Entity(tableName = "memory_chunks")
class MemoryChunkEmbedding(
    @PrimaryKey val id: String,
    val docId: String,
    val chunkIndex: Int,
    val content: String,
    val embedding: ByteArray,
    val embeddingModel: String
)
