/*
 * Binds one message to a text callback, so each new text is sent to the view model as that
 * message's edited assistant response, keyed by its id.
 */
package com.privatra.privatra.screens

import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.viewmodels.ChatViewModel

internal class ChatScreenEditAssistantResponse(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity,
) : (String) -> Unit {
    override fun invoke(updatedText: String) {
        viewModel.editAssistantResponse(message.id, updatedText)
    }
}
