/*
 * Composable pieces for menu entries: Material icons and labels styled from the current
 * MaterialTheme, with text loaded from localized string resources. The delete label and icon share
 * the theme's error color, while the rename and more-options icons use onSurfaceVariant. Only
 * these two icons carry a content description; the edit and delete icons pass null.
 */
package com.privatra.privatra.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privatra.privatra.R

// Rename icon – outlined pencil
@Composable
fun RenameIcon() {
    // The rename string as contentDescription lets accessibility services announce this icon.
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = stringResource(id = R.string.action_rename),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

// Rename label
@Composable
fun RenameText() {
    Text(text = stringResource(id = R.string.action_rename))
}

// More options icon (three-dot)
@Composable
fun MoreOptionsIcon() {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = stringResource(id = R.string.more_options),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

// Edit icon – outlined pencil
@Composable
fun EditIcon() {
    // With no tint, Icon uses the current content color, unlike RenameIcon despite sharing the
    // vector.
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
}

// Delete label
@Composable
fun DeleteText() {
    // The error color matches DeleteIcon's tint.
    Text(text = stringResource(id = R.string.action_delete), color = MaterialTheme.colorScheme.error)
}

// Delete icon – outlined bin
@Composable
fun DeleteIcon() {
    // A null description makes accessibility services skip this icon.
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}
