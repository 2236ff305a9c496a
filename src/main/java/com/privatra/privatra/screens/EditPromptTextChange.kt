/*
 * Returns a remembered callback that writes each new input value into the shared draft state,
 * which the save callback later reads.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun EditPromptTextChange(
    editingPromptText: MutableState<String>
): (String) -> Unit = remember(editingPromptText) {
    {
        editingPromptText.value = it
    }
}
