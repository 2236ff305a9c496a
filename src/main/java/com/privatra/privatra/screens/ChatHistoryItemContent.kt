/*
 * Renders one chat history row for a lazy list: the index selects a chat from items, which is
 * passed to ChatHistoryItem with three callbacks. A click navigates by the chat's id, while delete
 * and rename only store the chat in the shared MutableState holders for the caller to act on.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.privatra.privatra.components.ChatHistoryItem
import com.privatra.privatra.data.ChatEntity

private class ChatHistoryItemContent(
    private val items: List<ChatEntity>,
    private val onNavigateToChat: (String) -> Unit,
    private val chatToDelete: MutableState<ChatEntity?>,
    private val chatToRename: MutableState<ChatEntity?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val chat = items[index]
        
        // Remember callbacks to avoid creating new lambdas
        val onClick = remember(onNavigateToChat, chat) {
            { onNavigateToChat(chat.id) }
        }
        
        val onDelete = remember(chat) {
            { chatToDelete.value = chat }
        }
        
        val onRename = remember(chat) {
            { chatToRename.value = chat }
        }
        
        ChatHistoryItem(
            chat = chat,
            onClick = onClick,
            onDelete = onDelete,
            onRename = onRename
        )
    }
}
