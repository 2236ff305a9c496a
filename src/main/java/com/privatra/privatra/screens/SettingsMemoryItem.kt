/*
 * Renders one row of a lazy list of memory documents, acting as the item content lambda by
 * implementing the composable function type directly. Each call looks up the document by index,
 * shows a title and a "source • date" line, and offers delete for every document and edit only for
 * pasted ones. Delete and update run on the supplied coroutine scope through a fresh
 * MemoryManager, and the edit dialog's visibility is remembered state local to this item's
 * composition.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.data.MemoryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsMemoryItem(
    private val items: List<MemoryDocument>,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        idx: Int
    ) {
        // Indexing assumes idx is within items; an out-of-range index throws.
        val item = items[idx]
        var showEditDialog by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Pasted text has no file name, so its own content becomes the title: trimmed,
                // newlines turned into spaces, cut to 120 characters, e.g. "  a\nb " becomes "a
                // b".
                val title = if (item.metadata == "pasted") {
                    item.content.trim().replace("\n", " ").take(120)
                } else {
                    item.fileName
                }
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The three known metadata values map to localized labels; any other value is
                // shown as it is.
                val source =
                    when (item.metadata) {
                        "uploaded" ->
                            context.getString(R.string.global_memory_uploaded_by)

                        "pasted" ->
                            context.getString(R.string.global_memory_pasted_by)

                        "chat_import" ->
                            context.getString(R.string.chat_imported_to_memory)

                        else -> item.metadata
                    }
                // Follows the device's short date format setting, so the same createdAt renders
                // differently per locale.
                val dateStr =
                    DateFormat
                        .getDateFormat(context)
                        .format(item.createdAt)
                Text(
                    text = "$source • $dateStr",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Edit / delete
            if (item.metadata == "pasted") {
                // Only pasted documents get an edit button.
                IconButton(
                    onClick = {
                        showEditDialog = true
                    },
                ) {
                    Icon(
                        Icons.Default.Edit,
                        contentDescription = stringResource(id = R.string.edit),
                    )
                }
            }
            IconButton(
                onClick = {
                    coroutineScope.launch {
                        // The launch is not awaited, so the click returns at once.
                        MemoryManager(context).deleteDocument(item)
                    }
                },
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = stringResource(id = R.string.delete),
                )
            }
        }
        // Edit dialog for pasted items
        if (showEditDialog) {
            EditMemoryDialog(
                document = item,
                onDismiss = {
                    showEditDialog = false
                },
                onSave = { updatedContent ->
                    coroutineScope.launch {
                        // The dialog closes right after this launch, before the update has
                        // finished.
                        MemoryManager(context).updateDocument(item, updatedContent)
                    }
                    showEditDialog = false
                },
            )
        }
    }
}
