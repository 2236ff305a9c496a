/*
 * Turns each selected chat with non-blank text into a PENDING memory document. It then runs memory
 * processing once for all new documents, shows a toast and closes the import dialog.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.privatra.privatra.R
import com.privatra.privatra.data.ChatEntity
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.data.MemoryProcessor

internal suspend fun importChatsToMemory(context: Context, selectedChats: List<ChatEntity>, showChatImportDialog: MutableState<Boolean>) {
    val db = PrivaTraDatabase.getDatabase(context)
    for (chat in selectedChats) {
        val messages = db.messageDao().getMessagesForChatSync(chat.id)
        // Each message becomes a "User: …" or "Assistant: …" block, separated by a blank line. A
        // chat with no messages yields an empty string.
        val content = messages.joinToString("\n\n") { m ->
            val role = if (m.isFromUser) "User" else "Assistant"
            "$role: ${m.content}"
        }
        // Empty or whitespace-only transcripts are skipped, so no document is created for them.
        if (content.isNotBlank()) {
            // The id joins the chat id and the current time, so importing the same chat twice
            // gives distinct ids.
            val docId = "mem_chat_${chat.id}_${System.currentTimeMillis()}"
            val doc = MemoryDocument(
                docId,
                "Chat: ${chat.title}",
                content,
                "chat_import",
                System.currentTimeMillis(),
                "PENDING",
                0
            )
            db.memoryDao().insert(doc)
        }
    }
    
    // Trigger processing
    val processor = MemoryProcessor(context, db)
    // Runs once after the loop rather than once per chat.
    processor.processPending()
    
    Toast.makeText(context, context.getString(R.string.chat_imported_to_memory), Toast.LENGTH_SHORT).show()
    showChatImportDialog.value = false
}
