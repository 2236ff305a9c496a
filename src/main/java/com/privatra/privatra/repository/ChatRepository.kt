/*
 * Wraps the chat and message DAOs. It exposes chats and creators as observed Flows, offers both a
 * Flow and a one-shot read of a chat's messages, and pairs message writes with chat updates.
 * Deleting chats removes their messages first. Renames and content updates look the row up first
 * and do nothing when it is missing.
 */
package com.privatra.privatra.repository

import com.privatra.privatra.data.ChatDao
import com.privatra.privatra.data.ChatEntity
import com.privatra.privatra.data.CreatorEntity
import com.privatra.privatra.data.MessageDao
import com.privatra.privatra.data.MessageEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * The one place where chats, their messages and creators are read and written.
 */
class ChatRepository(private val chatDao: ChatDao, private val messageDao: MessageDao) {
    val chats: Flow<List<ChatEntity>> = chatDao.getAllChats()

    val creators: Flow<List<CreatorEntity>> = chatDao.getAllCreators()

    /**
     * A Flow for observing a chat's messages; getMessagesForChat below reads them once.
     */
    fun messagesForChat(chatId: String): Flow<List<MessageEntity>> = messageDao.getMessagesForChat(chatId)

    suspend fun getMessagesForChat(chatId: String): List<MessageEntity> = messageDao.getMessagesForChatSync(chatId)

    suspend fun getMessage(messageId: String): MessageEntity? = messageDao.getMessageById(messageId)

    /**
     * Creation and update times start equal. Callers may supply their own id instead of a random
     * UUID.
     */
    suspend fun createChat(title: String, creatorId: String? = null, id: String = UUID.randomUUID().toString()): ChatEntity {
        val now = System.currentTimeMillis()
        val chat = ChatEntity(id, title, now, now, creatorId)
        chatDao.insertChat(chat)
        return chat
    }

    suspend fun getChat(chatId: String): ChatEntity? = chatDao.getChatById(chatId)

    suspend fun renameChat(chatId: String, title: String) {
        // A missing chat makes this a no-op. The copy keeps the id and creator, with a new title
        // and updatedAt.
        val chat = chatDao.getChatById(chatId) ?: return
        chatDao.insertChat(chat.copy(title = title, updatedAt = System.currentTimeMillis()))
    }

    suspend fun deleteChat(chatId: String) {
        // A chat's messages are deleted before the chat itself.
        messageDao.deleteMessagesForChat(chatId)
        chatDao.deleteChat(chatId)
    }

    suspend fun deleteAllChats() {
        messageDao.deleteAllMessages()
        chatDao.deleteAllChats()
    }

    /**
     * Also moves the chat to the top of the list.
     */
    suspend fun addMessage(message: MessageEntity) {
        messageDao.insertMessage(message)
        // The chat's updatedAt takes the message's timestamp. If the chat is missing, the message
        // is still stored.
        chatDao.getChatById(message.chatId)?.let { chatDao.insertChat(it.copy(updatedAt = message.timestamp)) }
    }

    suspend fun updateMessage(message: MessageEntity) {
        messageDao.updateMessage(message)
    }

    suspend fun updateMessageContent(messageId: String, content: String) {
        // The stored row is read so that only content changes. Unknown ids are ignored.
        val message = messageDao.getMessageById(messageId) ?: return
        messageDao.updateMessage(message.copy(content = content))
    }

    suspend fun deleteMessageById(messageId: String) {
        messageDao.deleteMessageById(messageId)
    }

    suspend fun chatContainsImages(chatId: String): Boolean = messageDao.chatContainsImages(chatId)

    suspend fun getCreator(creatorId: String): CreatorEntity? = chatDao.getCreatorById(creatorId)

    suspend fun saveCreator(creator: CreatorEntity) {
        chatDao.insertCreator(creator)
    }

    suspend fun deleteCreator(creatorId: String) {
        chatDao.deleteCreator(creatorId)
    }
}
