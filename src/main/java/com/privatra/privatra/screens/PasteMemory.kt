/*
 * Stores the text field's contents as a memory document. Only after the insert and processing
 * return does it clear the field, hide the keyboard and confirm with a toast.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.privatra.privatra.R
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.data.MemoryProcessor

internal suspend fun pasteMemory(context: Context, keyboardController: SoftwareKeyboardController?, pasteText: MutableState<TextFieldValue>) {
    // Persist pasted text as a memory document and trigger processing
    val db = PrivaTraDatabase.getDatabase(context)
    // The current time is read separately for the id, the title and the timestamp, so these values
    // may differ by a millisecond. Two pastes in the same millisecond get the same id.
    val docId = "mem_" + System.currentTimeMillis()
    val doc = MemoryDocument(docId, "pasted_memory_" + System.currentTimeMillis() + ".txt", pasteText.component1().text, "pasted", System.currentTimeMillis(), "PENDING", 0)
    db.memoryDao().insert(doc)
    val processor = MemoryProcessor(context, db)
    processor.processPending()
    // If the insert or processing throws, this line is never reached and the text stays in the
    // field.
    pasteText.value = TextFieldValue("")
    keyboardController?.hide()
    Toast.makeText(context, context.getString(R.string.memory_save_success), Toast.LENGTH_SHORT).show()
}
