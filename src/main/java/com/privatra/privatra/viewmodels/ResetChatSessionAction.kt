package com.privatra.privatra.viewmodels

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Resets a chat's session: cancels generation, resets the session unless that is unsafe, then waits 600 ms. */
class ResetChatSessionAction(
    private val chatId: String,
    private val viewModel: ChatViewModel
) {
    suspend fun run() {
        try {
            Log.d("ChatViewModel", "Resetting chat session for chat $chatId")
            // This only requests cancellation and does not wait, so the job may still be finishing
            // while the reset below runs.
            viewModel.generationJob?.cancel()

            val currentModel = viewModel.inferenceService.getCurrentlyLoadedModel()
            val chatHasImages = viewModel.chatContainsImages(chatId)

            // Skip the reset when the chat has images but no vision-capable model is loaded, to prevent crashes.
            val shouldSkipSessionReset =
                chatHasImages && (currentModel == null || !currentModel.supportsVision)

            // An early return also leaves lastSessionResetAt unchanged and skips the wait.
            if (shouldSkipSessionReset) {
                Log.w("ChatViewModel", "Skipping session reset for chat with images when text-only model is loaded to prevent crashes")
                return
            }
            viewModel.inferenceService.resetChatSession(chatId)

            // Recorded only after resetChatSession returns without throwing.
            viewModel.lastSessionResetAt = System.currentTimeMillis()
            // Short wait after the reset before returning
            delay(600)
            Log.d("ChatViewModel", "Successfully reset chat session for chat $chatId")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and swallowed, so callers never see it.
            Log.w("ChatViewModel", "Error during session reset for chat $chatId: ${e.message}")
        }
    }
}
