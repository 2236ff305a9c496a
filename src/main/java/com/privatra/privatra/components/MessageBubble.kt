package com.privatra.privatra.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.data.MessageEntity

/**
 * One chat message. contentTextOverride is the streaming text, shown instead of the stored one
 * while it is non-empty. Each action shows only when its callback is given.
 */
@Composable
fun MessageBubble(
    message: MessageEntity,
    contentTextOverride: String,
    onRegenerateClick: (() -> Unit)?,
    onEditClick: (() -> Unit)?,
    onSpeakClick: (() -> Unit)?,
    onManualPlayClick: ((String) -> Unit)?,
    onManualStopClick: (() -> Unit)?,
    isTtsPlaying: Boolean,
    onEditAssistantResponse: ((String) -> Unit)? = null
) {
    val text = contentTextOverride.ifEmpty { message.content }
    var editing by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = if (message.isFromUser) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (message.isFromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
            modifier = Modifier.widthIn(max = 320.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                MessageAttachment(message)
                if (message.isFromUser) {
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                } else {
                    ThinkingAwareResultContent(text, Modifier, true)
                    message.tokensPerSecond?.let {
                        Text(
                            stringResource(R.string.tokens_per_second_format, it),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.align(Alignment.End)) {
                    onEditClick?.let { BubbleAction(Icons.Default.Edit, stringResource(R.string.edit), it) }
                    onRegenerateClick?.let { BubbleAction(Icons.Default.Refresh, stringResource(R.string.regenerate_response), it) }
                    if (onEditAssistantResponse != null && !message.isFromUser) {
                        BubbleAction(Icons.Default.Edit, stringResource(R.string.edit)) { editing = true }
                    }
                    onSpeakClick?.let { BubbleAction(Icons.AutoMirrored.Filled.VolumeUp, stringResource(R.string.read_this), it) }
                    if (isTtsPlaying) {
                        onManualStopClick?.let { BubbleAction(Icons.Default.Stop, stringResource(R.string.tap_to_stop), it) }
                    } else {
                        onManualPlayClick?.let { BubbleAction(Icons.Default.PlayArrow, stringResource(R.string.tap_to_play)) { it(splitThinking(text).second) } }
                    }
                }
            }
        }
    }
    if (editing && onEditAssistantResponse != null) {
        var edited by remember { mutableStateOf(message.content) }
        AlertDialog(
            onDismissRequest = { editing = false },
            text = { OutlinedTextField(value = edited, onValueChange = { edited = it }, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = {
                    onEditAssistantResponse(edited)
                    editing = false
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

@Composable
private fun BubbleAction(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp))
    }
}
