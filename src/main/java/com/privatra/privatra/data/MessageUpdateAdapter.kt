package com.privatra.privatra.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class MessageUpdateAdapter : EntityDeleteOrUpdateAdapter<MessageEntity>() {
  /**
   * On a constraint violation, OR ABORT fails this statement and undoes its changes.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `messages` SET `id` = ?,`chatId` = ?,`content` = ?,`isFromUser` = ?,`timestamp` = ?,`attachmentPath` = ?,`attachmentType` = ?,`attachmentFileName` = ?,`attachmentFileSize` = ?,`tokenCount` = ?,`tokensPerSecond` = ? WHERE `id` = ?"

  /**
   * Indexes are 1-based and follow the column order in the query.
   */
  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.chatId)
    statement.bindText(3, entity.content)
    // SQLite has no boolean type, so true is stored as 1 and false as 0.
    val _tmp: Int = if (entity.isFromUser) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    statement.bindLong(5, entity.timestamp)
    val _tmpAttachmentPath: String? = entity.attachmentPath
    // Null fields are bound as SQL NULL.
    if (_tmpAttachmentPath == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpAttachmentPath)
    }
    val _tmpAttachmentType: String? = entity.attachmentType
    if (_tmpAttachmentType == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpAttachmentType)
    }
    val _tmpAttachmentFileName: String? = entity.attachmentFileName
    if (_tmpAttachmentFileName == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpAttachmentFileName)
    }
    val _tmpAttachmentFileSize: Long? = entity.attachmentFileSize
    if (_tmpAttachmentFileSize == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpAttachmentFileSize)
    }
    val _tmpTokenCount: Int? = entity.tokenCount
    if (_tmpTokenCount == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpTokenCount.toLong())
    }
    val _tmpTokensPerSecond: Double? = entity.tokensPerSecond
    if (_tmpTokensPerSecond == null) {
      statement.bindNull(11)
    } else {
      statement.bindDouble(11, _tmpTokensPerSecond)
    }
    // The twelfth placeholder is the WHERE key, so the row is matched by its own id and the id
    // column is rewritten with the same value.
    statement.bindText(12, entity.id)
  }
}
