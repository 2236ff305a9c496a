/*
 * Returns a remembered callback that starts editing one message by storing its id as the edited id
 * and copying its current text into the draft.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.privatra.privatra.viewmodels.VibeChatMessage

@Composable
internal fun EditPromptStart(
    msg: VibeChatMessage,
    editingPromptId: MutableState<String?>,
    editingPromptText: MutableState<String>
): () -> Unit = remember(msg, editingPromptId, editingPromptText) {
    {
        editingPromptId.value = msg.id
        editingPromptText.value = msg.text
    }
}
