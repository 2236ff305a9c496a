/*
 * Click handler that hides the edit dialog by setting its shared state to false.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.MutableState

internal class CloseEditDialogAction(private val showEditDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditDialog.value = false
    }
}
