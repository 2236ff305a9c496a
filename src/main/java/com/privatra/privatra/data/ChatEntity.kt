package com.privatra.privatra.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A chat; creatorId is set when the chat was opened from a creator, whose persona then applies.
 */
@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val creatorId: String? = null
)
