/*
 * Handles each selection that is emitted: it reads both preferences, records the selection, and
 * starts re-embedding only when both preferences are on, the model really changed and memories
 * exist.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.privatra.privatra.R
import com.privatra.privatra.data.PrivaTraDatabase
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

// Re-embeds stored memories when the selected embedding model changes.
internal class EmbeddingModelChangeCollector(
    private val viewModel: ChatViewModel,
    private val prevModel: Ref.ObjectRef<String?>
) : FlowCollector<String?> {
    override suspend fun emit(selected: String?) {
        try {
            val hasEmbeddingModel = viewModel.themePreferences.embeddingEnabled.first()
            val memoryEnabled = viewModel.themePreferences.memoryEnabled.first()
            // The first non-null value only sets prevModel: null then "a" is not a change, "a"
            // then "b" is, and a null selection never counts.
            val modelChanged = prevModel.element != null && selected != null && prevModel.element != selected
            // This is recorded before the early return, so prevModel keeps up even while the
            // preferences are off.
            prevModel.element = selected
            if (!hasEmbeddingModel || !memoryEnabled || !modelChanged) return
            val db = PrivaTraDatabase.getDatabase(viewModel.context)
            val hasMemories = withContext(Dispatchers.IO) {
                hasAnyMemory(db)
            }
            if (!hasMemories) return
            viewModel._isReembedding.value = true
            viewModel._ragStatus.value = viewModel.context.getString(R.string.reembedding_memory_in_progress)
            // The job is launched and not awaited, so emit returns and the next selection can be
            // handled while re-embedding runs.
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                viewModel.reembedAllMemory(db)
            }
        } catch (e: Exception) {
            // Failures are logged inside emit, so one failed check does not end the collection.
            Log.w("ChatViewModel", "Error reacting to embedding model change: ${e.message}")
        }
    }
}
