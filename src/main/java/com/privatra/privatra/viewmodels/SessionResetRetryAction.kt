package com.privatra.privatra.viewmodels

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Waits briefly, then resets the chat session once more after repetitive content. */
class SessionResetRetryAction(
    private val viewModel: ChatViewModel,
    private val chatId: String
) {
    suspend fun run() {
        try {
            delay(1000L) // Short delay before the additional reset
            // Runs once. A failure is only logged and is not retried again.
            viewModel.inferenceService.resetChatSession(chatId)
            Log.d("ChatViewModel", "Performed additional session reset after repetitive content")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ChatViewModel", "Failed additional session reset: ${e.message}")
        }
    }
}
