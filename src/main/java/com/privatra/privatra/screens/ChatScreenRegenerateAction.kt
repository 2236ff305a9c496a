/*
 * A no-argument callback bound to one message that asks the view model to regenerate that
 * response, passing along the Context it was built with.
 */
package com.privatra.privatra.screens

import android.content.Context
import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.viewmodels.ChatViewModel

internal class ChatScreenRegenerateAction(
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val message: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.regenerateResponse(context, message.id)
    }
}
