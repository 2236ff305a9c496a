/*
 * Renders one chat message as a full-width rounded bubble in a lazy list, taking the message by
 * index from the list it was built with. The bubble's body comes from ChatPaneMessageContent,
 * which receives the shared editing text and id states, the processing flag and the edit callback
 * as they are.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privatra.privatra.viewmodels.VibeChatMessage

// Bubble for one chat message; user messages use the primary container color.
internal class ChatPaneMessageItem(
    private val items: List<VibeChatMessage>,
    private val editingPromptText: MutableState<String>,
    private val editingPromptId: MutableState<String?>,
    private val isProcessing: Boolean,
    private val onEditPrompt: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only the exact role "user" counts as the user's message; any other role gets the
        // secondary container color.
        val isUser = item.role == "user"
        val bubbleShape = RoundedCornerShape(10.dp)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = bubbleShape,
            color = if (isUser) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.secondaryContainer
        ) {
            // The trailing () invokes the built object, so the message content is composed inside
            // this Surface.
            ChatPaneMessageContent(
                isUser,
                item,
                editingPromptText,
                editingPromptId,
                isProcessing,
                onEditPrompt
            )()
        }
    }
}
