/*
 * Gathers streamed text chunks into shared holders, records when the first non-empty chunk and the
 * latest chunk arrived, and republishes the growing text in the view model's streaming map under
 * the placeholder id.
 */
package com.privatra.privatra.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Accumulates streamed chunks, tracks first/last chunk times and publishes the partial text.
private class ChunkCollector(
    private val firstChunkAt: Ref.LongRef,
    private val lastChunkAt: Ref.LongRef,
    private val totalContent: Ref.ObjectRef<String>,
    private val viewModel: ChatViewModel,
    private val placeholderId: String
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val now = System.currentTimeMillis()
        // Zero means no chunk has been timed yet, so only the first non-empty chunk sets this,
        // while empty chunks still advance the last time.
        if (value.isNotEmpty() && firstChunkAt.element == 0L) {
            firstChunkAt.element = now
        }
        lastChunkAt.element = now
        totalContent.element += value
        viewModel._streamingContents.value =
            viewModel._streamingContents.value + (placeholderId to totalContent.element)
    }
}
