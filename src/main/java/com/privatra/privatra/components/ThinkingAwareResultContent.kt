package com.privatra.privatra.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.inference.THINK_END
import com.privatra.privatra.inference.THINK_START

/**
 * Splits a reply into its thinking text (null when there is none) and its answer. While the
 * model is still thinking there is no end marker yet, and all after the start marker is thinking.
 */
fun splitThinking(text: String): Pair<String?, String> {
    val start = text.indexOf(THINK_START)
    if (start < 0) return null to text
    val thinkingFrom = start + THINK_START.length
    val end = text.indexOf(THINK_END, thinkingFrom)
    if (end < 0) return text.substring(thinkingFrom).trim() to text.substring(0, start).trim()
    return text.substring(thinkingFrom, end).trim() to (text.substring(0, start) + text.substring(end + THINK_END.length)).trim()
}

/**
 * A model's reply with its thinking shown apart, in a box above the answer that a tap folds.
 * A selectable answer can be selected and copied.
 */
@Composable
fun ThinkingAwareResultContent(text: String, modifier: Modifier = Modifier, selectable: Boolean = false) {
    val (thinking, answer) = splitThinking(text)
    var thinkingShown by remember { mutableStateOf(true) }
    Column(modifier) {
        if (!thinking.isNullOrEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .clickable { thinkingShown = !thinkingShown }
                    .padding(8.dp)
            ) {
                Text(stringResource(R.string.thinking_label), style = MaterialTheme.typography.labelMedium)
                if (thinkingShown) {
                    Text(
                        thinking,
                        style = MaterialTheme.typography.bodySmall,
                        fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        val shown = latexAnnotated(answer, MaterialTheme.colorScheme.secondaryContainer)
        if (selectable) {
            SelectionContainer { Text(shown, style = MaterialTheme.typography.bodyMedium) }
        } else {
            Text(shown, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
