package com.privatra.privatra.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.data.ChatEntity
import com.privatra.privatra.data.CreatorEntity

/**
 * One chat in the drawer; its menu offers rename and delete, which the caller confirms.
 */
@Composable
fun ChatHistoryItem(chat: ChatEntity, onClick: () -> Unit, onDelete: () -> Unit, onRename: () -> Unit) {
    DrawerRow(chat.title, onClick) { close ->
        DropdownMenuItem(text = { RenameText() }, leadingIcon = { RenameIcon() }, onClick = { close(); onRename() })
        DropdownMenuItem(text = { DeleteText() }, leadingIcon = { DeleteIcon() }, onClick = { close(); onDelete() })
    }
}

/**
 * One creator in the drawer; its menu offers edit and delete.
 */
@Composable
fun CreatorItem(creator: CreatorEntity, onClick: () -> Unit, onDelete: () -> Unit, onEdit: () -> Unit) {
    DrawerRow(creator.name, onClick) { close ->
        DropdownMenuItem(text = { Text(stringResource(R.string.edit)) }, leadingIcon = { EditIcon() }, onClick = { close(); onEdit() })
        DropdownMenuItem(text = { DeleteText() }, leadingIcon = { DeleteIcon() }, onClick = { close(); onDelete() })
    }
}

@Composable
private fun DrawerRow(title: String, onClick: () -> Unit, menuItems: @Composable (close: () -> Unit) -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Box {
            IconButton(onClick = { menuOpen = true }) { MoreOptionsIcon() }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                menuItems { menuOpen = false }
            }
        }
    }
}
