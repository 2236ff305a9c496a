/*
 * Draws one file chip in a lazy list: a button showing the file's display name that selects the
 * file, and a close icon that asks to delete it. The item at the given index is a pair of URI and
 * display name. The chip uses primary container colors when its URI equals the current file URI
 * and secondary container colors otherwise. Both callbacks take their values from that pair.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.EditorPaneItemContent(
    items: List<Pair<String, String>>,
    index: Int,
    currentFileUri: String,
    onSelectFolderFile: (String) -> Unit,
    onDeleteFolderFile: (String, String) -> Unit,
) {
    val pair = items[index]
    val uri = pair.first
    val displayName = pair.second
    // Selection uses exact string equality, so two different strings for the same file do not
    // match.
    val isSelected = uri == currentFileUri
    val chipContainer = if (isSelected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.secondaryContainer
    }
    val chipContent = if (isSelected) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSecondaryContainer
    }
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = chipContainer,
        modifier = Modifier,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = remember(onSelectFolderFile, pair) { { onSelectFolderFile(pair.first) } },
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = chipContainer,
                    contentColor = chipContent,
                ),
            ) {
                Text(text = displayName, color = chipContent)
            }
            IconButton(
                onClick = remember(onDeleteFolderFile, pair) { { onDeleteFolderFile(pair.first, pair.second) } },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(Icons.Default.Close, contentDescription = "Delete", tint = chipContent)
            }
        }
    }
}
