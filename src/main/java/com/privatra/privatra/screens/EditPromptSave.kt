/*
 * Builds a remembered save callback that submits the draft text for this message's id and then
 * leaves edit mode.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.privatra.privatra.viewmodels.VibeChatMessage

@Composable
internal fun EditPromptSave(
    onEditPrompt: ((String, String) -> Unit),
    msg: VibeChatMessage,
    editingPromptText: MutableState<String>,
    editingPromptId: MutableState<String?>
): () -> Unit = remember(onEditPrompt, msg, editingPromptText, editingPromptId) {
    {
        // The draft is read at click time and before the reset below. Clearing the state first
        // would submit an empty string.
        onEditPrompt(msg.id, editingPromptText.value)

        // Exit edit mode
        editingPromptId.value = null
        editingPromptText.value = ""
    }
}
