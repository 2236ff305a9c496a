/*
 * Renders one session row of a lazy list inside a rounded surface, taking the session by index
 * from the list it was built with. The session whose id equals activeChatSessionId gets the
 * primary container colors, and every other session gets the secondary ones.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.privatra.privatra.viewmodels.VibeChatSessionSummary

// Row content for one chat session in the session list; the active session uses the primary colors.
internal class ChatPaneSessionItem(
    private val items: List<VibeChatSessionSummary>,
    private val activeChatSessionId: String?,
    private val onSelectChat: (String) -> Unit,
    private val onDeleteChat: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val session = items[index]
        val selected = session.id == activeChatSessionId
        val bg = if (selected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.secondaryContainer
        val fg = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSecondaryContainer

        Surface(
            shape = RoundedCornerShape(16.dp),
            color = bg
        ) {
            // Both bg and fg are passed down so the row's content can match the surface it sits
            // on, and the select and delete callbacks go through as they are.
            ChatSessionRow(session, bg, fg, onSelectChat, onDeleteChat)
        }
    }
}
