/*
 * Renders one chat message as a column with a sender label row above a body. For user messages, an
 * edit button opens an inline editor in place of the text. The editing state lives in two
 * MutableState holders supplied by the caller. Only the message whose id equals the stored editing
 * id shows the editor. Confirming passes the id and the draft to onEditPrompt and then clears both
 * holders, while cancelling only clears them.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.components.ThinkingAwareResultContent
import com.privatra.privatra.viewmodels.VibeChatMessage

/**
 * Content of a single chat message; user messages can be edited in place and resent.
 */
class ChatPaneMessageContent(
    private val isUser: Boolean,
    private val msg: VibeChatMessage,
    private val editingPromptText: MutableState<String>,
    private val editingPromptId: MutableState<String?>,
    private val isProcessing: Boolean,
    private val onEditPrompt: (String, String) -> Unit
) {
    /**
     * Reading editingPromptId and editingPromptText during composition means that any change to
     * them recomposes this content.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label picks between the two sender strings by isUser alone.
                Text(
                    text = stringResource(
                        if (isUser) R.string.vibe_coder_message_you else R.string.vibe_coder_message_ai
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // The weighted spacer takes up the free width, which pushes the edit button to the
                // end of the row.
                Spacer(modifier = Modifier.weight(1.0f))
                if (isUser) {
                    // Tapping sets the editing id and seeds the draft with the message's current
                    // text, so the editor below opens prefilled.
                    IconButton(
                        onClick = {
                            editingPromptId.value = msg.id
                            editingPromptText.value = msg.text
                        },
                        modifier = Modifier.size(20.dp)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = null)
                    }
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The editor appears only for a user message whose id matches the stored one, so
            // resetting the id to null closes it.
            if (isUser && editingPromptId.value == msg.id) {
                OutlinedTextField(
                    value = editingPromptText.value,
                    onValueChange = { editingPromptText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 5
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Cancel throws away the draft without calling onEditPrompt.
                    Button(
                        onClick = {
                            editingPromptId.value = null
                            editingPromptText.value = ""
                        },
                        modifier = Modifier.weight(1.0f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondary
                        )
                    ) {
                        Text(stringResource(android.R.string.cancel))
                    }
                    // The resend button is disabled for a blank draft such as "   " and while a
                    // request is processing.
                    val enabled = editingPromptText.value.isNotBlank() && !isProcessing
                    // onEditPrompt runs before the reset, so it receives the edited draft rather
                    // than the emptied string.
                    Button(
                        onClick = {
                            onEditPrompt(msg.id, editingPromptText.value)
                            editingPromptId.value = null
                            editingPromptText.value = ""
                        },
                        modifier = Modifier.weight(1.0f),
                        enabled = enabled
                    ) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            } else if (isUser) {
                // When this user message is not being edited, its text is shown as plain body
                // text.
                Text(
                    text = msg.text,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Messages not sent by the user are rendered through ThinkingAwareResultContent
                // across the full width.
                ThinkingAwareResultContent(
                    msg.text,
                    Modifier.fillMaxWidth(),
                    true
                )
            }
        }
    }
}
