/*
 * Draws the close glyph for a folder file chip at 14 dp square, tinted with the chip content color
 * so it matches the label.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R

// Small close icon shown on a folder file chip.
private class FolderFileCloseIcon(private val chipContentColor: Color) {
    @Composable
    operator fun invoke() {
        // The content description comes from the delete-file string resource, so screen readers
        // announce deleting the file, not a plain close.
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.vibe_coder_delete_file_cd),
            modifier = Modifier.size(14.dp),
            tint = chipContentColor
        )
    }
}
