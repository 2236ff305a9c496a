/*
 * Updates an existing row of the `messages` table from a MessageEntity. createQuery supplies the
 * twelve-placeholder UPDATE, and bind fills placeholders 1 to 12 from the entity, using its id
 * both as the new id value and as the WHERE key.
 */
package com.privatra.privatra.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class MessageUpdateAdapter : EntityDeleteOrUpdateAdapter<MessageEntity>() {
  /**
   * OR ABORT makes a constraint violation abort this statement and undo its changes.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `messages` SET `id` = ?,`chatId` = ?,`content` = ?,`isFromUser` = ?,`timestamp` = ?,`attachmentPath` = ?,`attachmentType` = ?,`attachmentFileName` = ?,`attachmentFileSize` = ?,`tokenCount` = ?,`tokensPerSecond` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.chatId)
    statement.bindText(3, entity.content)
    // The Boolean is stored as the integer 1 or 0.
    statement.bindLong(4, if (entity.isFromUser) 1L else 0L)
    statement.bindLong(5, entity.timestamp)
    // Each nullable field binds an explicit SQL NULL when absent, so placeholders 6 to 11 always
    // receive a value.
    if (entity.attachmentPath == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, entity.attachmentPath)
    }
    if (entity.attachmentType == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, entity.attachmentType)
    }
    if (entity.attachmentFileName == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, entity.attachmentFileName)
    }
    if (entity.attachmentFileSize == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, entity.attachmentFileSize)
    }
    if (entity.tokenCount == null) {
      statement.bindNull(10)
    } else {
      // The Int token count is widened, since the statement binds integers as Long.
      statement.bindLong(10, entity.tokenCount.toLong())
    }
    if (entity.tokensPerSecond == null) {
      statement.bindNull(11)
    } else {
      statement.bindDouble(11, entity.tokensPerSecond)
    }
    // The WHERE key gets the same id as placeholder 1, so the primary key stays unchanged, and an
    // id with no matching row updates nothing.
    statement.bindText(12, entity.id)
  }
}
