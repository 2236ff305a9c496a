package com.privatra.privatra.screens

import androidx.compose.runtime.MutableState

/**
 * Action to open the edit dialog.
 */
internal class OpenEditDialogAction(
    private val showEditDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Writing true makes composables that read this state recompose with the dialog shown.
     */
    override fun invoke() {
        showEditDialog.value = true
    }
}
