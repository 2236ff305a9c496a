/*
 * Clears the view model's re-embedding flag, then sets the status to the localized done message if
 * RAG is ready, else a fixed unavailable text.
 */
package com.privatra.privatra.viewmodels

import com.privatra.privatra.R
import kotlinx.coroutines.CoroutineScope

internal class ReembeddingFinisher(
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._isReembedding.value = false
        viewModel._ragStatus.value = if (viewModel._isRagReady.value)
            viewModel.context.getString(R.string.reembedding_memory_done)
        else "Document chat unavailable"
    }
}
