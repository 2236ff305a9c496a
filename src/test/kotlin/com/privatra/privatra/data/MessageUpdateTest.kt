/*
 * Checks that the chat repository's content update rewrites only the content column of the
 * matching message row, using the application's own database under Robolectric.
 */
package com.privatra.privatra.data

import androidx.test.core.app.ApplicationProvider
import com.privatra.privatra.PrivaTraApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<PrivaTraApplication>()

    @Test
    fun updateRewritesTheContentAndKeepsEveryOtherColumn() = runBlocking {
        // Every column holds a distinct value, nulls included, so the comparison below catches any
        // column that is dropped or reset.
        val message = MessageEntity(
            id = "m1", chatId = "c1", content = "…", isFromUser = false, timestamp = 42L,
            attachmentPath = null, attachmentType = "image", attachmentFileName = null,
            attachmentFileSize = 7L, tokenCount = null, tokensPerSecond = 3.5
        )
        app.database.messageDao().insertMessage(message)

        app.chatRepository.updateMessageContent("m1", "Hello")
        // A message that does not exist is left alone, and nothing else is touched.
        app.chatRepository.updateMessageContent("missing", "Other")

        // Data class equality compares each column, so only the content may differ.
        assertEquals(message.copy(content = "Hello"), app.database.messageDao().getMessageById("m1"))
        // Updating an unknown id does not create a row.
        assertNull(app.database.messageDao().getMessageById("missing"))
    }
}
