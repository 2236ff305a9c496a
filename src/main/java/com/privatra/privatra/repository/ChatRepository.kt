package com.privatra.privatra.repository

import com.privatra.privatra.data.MessageDao

/**
 * The one place where chats and their messages are read and written.
 */
class ChatRepository(private val messageDao: MessageDao) {
    suspend fun updateMessageContent(messageId: String, content: String) {
        val message = messageDao.getMessageById(messageId) ?: return
        messageDao.updateMessage(message.copy(content = content))
    }
}
