/*
 * Room access to memory documents and their embedded chunks. Chunks link to documents only by
 * docId, so deleting a document and deleting its chunks are separate calls. Inserts replace rows
 * with the same id.
 */
package com.privatra.privatra.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {
    /**
     * Newest first, emitted again on every change to the table.
     */
    @Query("SELECT * FROM memory_documents ORDER BY createdAt DESC")
    fun getAllMemory(): Flow<List<MemoryDocument>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(doc: MemoryDocument)

    /**
     * Matches by primary key; when no row has that id, nothing changes.
     */
    @Update
    suspend fun update(doc: MemoryDocument)

    @Delete
    suspend fun delete(doc: MemoryDocument)

    @Query("DELETE FROM memory_documents")
    suspend fun deleteAll()

    /**
     * Only the exact string 'PENDING' matches; processed documents are excluded.
     */
    @Query("SELECT * FROM memory_documents WHERE status = 'PENDING'")
    suspend fun getPendingDocuments(): List<MemoryDocument>

    /**
     * Loads every chunk with its embedding bytes into memory at once.
     */
    @Query("SELECT * FROM memory_chunks")
    suspend fun getAllChunks(): List<MemoryChunkEmbedding>

    /**
     * Replacing on id lets a document be embedded again without duplicate chunk rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChunks(chunks: List<MemoryChunkEmbedding>)

    @Query("DELETE FROM memory_chunks WHERE docId = :docId")
    suspend fun deleteChunksForDoc(docId: String)

    @Query("DELETE FROM memory_chunks")
    suspend fun deleteAllChunks()
}
