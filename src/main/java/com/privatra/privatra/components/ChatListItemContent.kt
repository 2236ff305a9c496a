/*
 * Renders one lazy-list row per index as a ChatHistoryItem, wiring its callbacks to navigation and
 * to the two caller-owned states for deleting and renaming.
 */
package com.privatra.privatra.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privatra.privatra.data.ChatEntity

class ChatListItemContent(
    private val items: List<*>,
    private val onNavigateToChat: (String) -> Unit,
    private val chatToDelete: MutableState<ChatEntity?>,
    private val chatToRename: MutableState<ChatEntity?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a ChatEntity: any other value makes this cast throw
        // ClassCastException, and an index past the end throws IndexOutOfBoundsException.
        val chat = items[index] as ChatEntity
        // Taps navigate by the chat's id; delete and rename mark the
        // chat in their states.
        ChatHistoryItem(
            chat = chat,
            onClick = { onNavigateToChat(chat.id) },
            onDelete = { chatToDelete.value = chat },
            onRename = { chatToRename.value = chat }
        )
    }
}
