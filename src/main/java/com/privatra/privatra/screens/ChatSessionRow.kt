/*
 * Renders one saved chat session as a chip: a rounded button showing the session title that passes
 * the session id to onSelectChat, then a small close icon that passes the same id to onDeleteChat.
 * Both callbacks receive only the id, not the summary object. The caller supplies the colors, so
 * the chip background, title and icon tint stay consistent.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.viewmodels.VibeChatSessionSummary

@Composable
internal fun ChatSessionRow(
    s: VibeChatSessionSummary,
    chipContainerColor: Color,
    chipContentColor: Color,
    onSelectChat: (String) -> Unit,
    onDeleteChat: (String) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The click lambda is remembered with both the callback and the summary as keys, so it is
        // rebuilt only when one of them changes. Keying on s means a row that now shows a
        // different session captures the new id rather than the old one.
        val onSelect = remember(onSelectChat, s) { { onSelectChat(s.id) } }
        // The fixed 30dp height keeps the chip compact, and the 16dp corner radius rounds its
        // ends.
        Button(
            onClick = onSelect,
            modifier = Modifier.height(30.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = chipContainerColor,
                contentColor = chipContentColor
            ),
            shape = RoundedCornerShape(16.dp)
        ) {
            // The text color is set explicitly to chipContentColor, the same value passed as the
            // button's contentColor.
            Text(
                text = s.title,
                style = MaterialTheme.typography.labelSmall,
                color = chipContentColor
            )
        }

        // delete chip
        val onDelete = remember(onDeleteChat, s) { { onDeleteChat(s.id) } }
        // The 24dp size replaces IconButton's default size so the delete target stays small next
        // to the chip. The 14dp icon sits inside it.
        IconButton(
            onClick = onDelete,
            modifier = Modifier.size(24.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.vibe_coder_delete_chat_cd),
                tint = chipContentColor,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
