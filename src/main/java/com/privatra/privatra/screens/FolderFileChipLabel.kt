/*
 * Draws a folder file chip's label as small label-style text showing the pair's second element,
 * tinted with the chip content color passed in so it matches the chip's other content.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Chip label showing the file's display name.
private class FolderFileChipLabel(private val item: Pair<String, String>, private val chipContentColor: Color) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            item.second,
            color = chipContentColor,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
