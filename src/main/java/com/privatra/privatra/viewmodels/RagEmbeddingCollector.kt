/*
 * Mirrors each emitted embedding setting into the view model. When the value changes after the
 * first emission, it rebuilds the RAG service manager and republishes readiness and status text.
 * Any exception resets readiness to false.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class RagEmbeddingCollector(
    private val viewModel: ChatViewModel,
    private val isFirstEmbeddingUpdate: Ref.BooleanRef,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
            // Read before the write below so the old and new settings can be compared.
            val oldEmbeddingState = viewModel._isEmbeddingEnabled.value
            viewModel._isEmbeddingEnabled.value = value
            
            // Only reinitialize RAG service if the setting actually changed and this is not the first emission
            if (!isFirstEmbeddingUpdate.element && oldEmbeddingState.toInt() != value.toInt()) {
                Log.d("ChatViewModel", "Embedding settings changed from $oldEmbeddingState to $value, reinitializing RAG service")
                try {
                    val previousServiceManager = viewModel.ragServiceManager
                    previousServiceManager.cleanup()
                    // Reinitializes the same manager that was just cleaned up; join waits for it
                    // so readiness is read only after initialization ends.
                    val initializationJob = previousServiceManager.initializeAsync()
                    initializationJob.join()
                    viewModel._isRagReady.value = viewModel.ragServiceManager.isReady()
                    viewModel._ragStatus.value = if (viewModel._isRagReady.value) "Document chat ready" else "Document chat unavailable"
                    Log.d("ChatViewModel", "RAG service reinitialized successfully")
                    // Restore persisted global memory under the new embedding configuration.
                    viewModel.restorePersistedGlobalMemoryAfterRagInit("embedding settings changed")
                } catch (e: Exception) {
                    // Any exception from cleanup, initialization or the memory restore ends up
                    // here.
                    Log.e("ChatViewModel", "Failed to reinitialize RAG service", e)
                    // Restore status on failure
                    viewModel._ragStatus.value = "Document chat failed to initialize"
                    viewModel._isRagReady.value = false
                }
            }
            // Cleared after every emission, including the first, so only the first value skips
            // reinitialization.
            isFirstEmbeddingUpdate.element = false
        }

        /**
         * Maps true to 1 and false to 0 for the change check.
         */
        private fun Boolean.toInt(): Int {
            return if (this) 1 else 0
        }
}
