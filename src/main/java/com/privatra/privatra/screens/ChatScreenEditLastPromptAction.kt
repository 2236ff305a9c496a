/*
 * Puts the screen into prompt-editing mode through two caller-owned Compose states.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.MutableState
import com.privatra.privatra.data.MessageEntity

internal class ChatScreenEditLastPromptAction(
    private val message: MessageEntity,
    private val isEditingLastPrompt: MutableState<Boolean>,
    private val editedPromptText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        isEditingLastPrompt.value = true
        // Fills the edit field so editing starts from the message's existing text.
        editedPromptText.value = message.content
    }
}
