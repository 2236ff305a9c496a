/*
 * Resets the inference session of a cleared chat after a 500 ms pause, and allows the reset two
 * seconds at most.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal class ClearAllBoundedSessionReset(
    private val oldChatId: String,
    private val viewModel: ChatViewModel
) {
    suspend operator fun invoke() {
        try {
            delay(500)
            // On success the block returns the Int from Log.d, so the elvis branch runs only when
            // the reset times out.
            withTimeoutOrNull(2000L) {
                viewModel.inferenceService.resetChatSession(oldChatId)
                Log.d("ChatViewModel", "Successfully reset session for chat $oldChatId during clear all")
            }
                ?: Log.d("ChatViewModel", "Session reset timed out for chat $oldChatId - will recreate as needed")
        } catch (e: Exception) {
            // Any exception from the pause or the reset is logged here and not rethrown.
            Log.d("ChatViewModel", "Session reset failed for chat $oldChatId: ${e.message} - will recreate as needed")
        }
    }
}
