/*
 * Resets the cleared chat's session right away, with no pause, timeout or catch, so a failure in
 * resetChatSession reaches the caller.
 */
package com.privatra.privatra.viewmodels

import android.util.Log

internal class ClearAllSessionReset(
    private val viewModel: ChatViewModel,
    private val oldChatId: String
) {
    suspend operator fun invoke() {
        viewModel.inferenceService.resetChatSession(oldChatId)
        Log.d("ChatViewModel", "Successfully reset session for chat $oldChatId during clear all")
    }
}
