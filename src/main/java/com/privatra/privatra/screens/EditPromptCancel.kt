/*
 * Returns a remembered callback that leaves prompt edit mode by setting the edited id to null and
 * clearing the draft text, without saving anything.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun EditPromptCancel(
    editingPromptId: MutableState<String?>,
    editingPromptText: MutableState<String>
): () -> Unit = remember(editingPromptId, editingPromptText) {
    {
        editingPromptId.value = null
        editingPromptText.value = ""
    }
}
