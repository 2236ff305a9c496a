package com.privatra.privatra.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import kotlinx.coroutines.flow.Flow

/**
 * An abstract class rather than an interface, so that the update can run the app's own
 * MessageUpdateAdapter on the database that Room hands to the constructor.
 */
@Dao
abstract class MessageDao(private val db: RoomDatabase) {
    private val updateAdapter = MessageUpdateAdapter()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMessage(message: MessageEntity)

    @Query("SELECT * FROM messages WHERE id = :messageId")
    abstract suspend fun getMessageById(messageId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    abstract suspend fun getMessagesForChatSync(chatId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    abstract fun getMessagesForChat(chatId: String): Flow<List<MessageEntity>>

    @Query("SELECT COUNT(*) > 0 FROM messages WHERE chatId = :chatId AND attachmentType = 'image'")
    abstract suspend fun chatContainsImages(chatId: String): Boolean

    @Query("DELETE FROM messages WHERE id = :messageId")
    abstract suspend fun deleteMessageById(messageId: String)

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    abstract suspend fun deleteMessagesForChat(chatId: String)

    @Query("DELETE FROM messages")
    abstract suspend fun deleteAllMessages()

    /**
     * Returns the number of rows changed: 0 when no message has that id.
     */
    open suspend fun updateMessage(message: MessageEntity): Int =
        performSuspending(db, false, true) { connection -> updateAdapter.handle(connection, message) }
}
