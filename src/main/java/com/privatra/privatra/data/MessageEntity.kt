package com.privatra.privatra.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Field order is the column order that MessageUpdateAdapter binds.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val content: String,
    val isFromUser: Boolean,
    val timestamp: Long,
    val attachmentPath: String? = null,
    val attachmentType: String? = null,
    val attachmentFileName: String? = null,
    val attachmentFileSize: Long? = null,
    val tokenCount: Int? = null,
    val tokensPerSecond: Double? = null
)
