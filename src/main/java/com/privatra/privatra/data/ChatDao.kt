/*
 * Room access to the chats and creators tables. The list queries return Flows that emit again
 * whenever their table changes. The inserts replace any row with the same id, so they also act as
 * updates.
 */
package com.privatra.privatra.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Most recently updated first, so reinserting a chat with a newer updatedAt moves it to the
     * top.
     */
    @Query("SELECT * FROM chats ORDER BY updatedAt DESC")
    fun getAllChats(): Flow<List<ChatEntity>>

    /**
     * Null when no chat has that id.
     */
    @Query("SELECT * FROM chats WHERE id = :chatId")
    suspend fun getChatById(chatId: String): ChatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChat(chat: ChatEntity)

    /**
     * Deletes only the chats row; messages are in their own table.
     */
    @Query("DELETE FROM chats WHERE id = :chatId")
    suspend fun deleteChat(chatId: String)

    @Query("DELETE FROM chats")
    suspend fun deleteAllChats()

    @Query("SELECT * FROM creators ORDER BY createdAt DESC")
    fun getAllCreators(): Flow<List<CreatorEntity>>

    /**
     * Null when no creator has that id.
     */
    @Query("SELECT * FROM creators WHERE id = :creatorId")
    suspend fun getCreatorById(creatorId: String): CreatorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCreator(creator: CreatorEntity)

    /**
     * Chats that carry this creatorId are left unchanged.
     */
    @Query("DELETE FROM creators WHERE id = :creatorId")
    suspend fun deleteCreator(creatorId: String)
}
