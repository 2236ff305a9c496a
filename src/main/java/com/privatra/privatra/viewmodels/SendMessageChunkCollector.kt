/*
 * Implements the per-chunk sink for a streamed reply: each emit updates timing and text in Ref
 * holders shared with the caller, forwards text to TTS, republishes the streaming map and
 * throttles repository writes.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Collects streamed response chunks: tracks timing, accumulates text, feeds TTS and periodically saves to the database. */
class SendMessageChunkCollector(
    private val firstChunkAt: Ref.LongRef,
    private val lastChunkAt: Ref.LongRef,
    private val currentSegment: Ref.ObjectRef<String>,
    private val totalContent: Ref.ObjectRef<String>,
    private val segmentHasContent: Ref.BooleanRef,
    private val viewModel: ChatViewModel,
    private val placeholderId: String,
    private val lastUpdateTime: Ref.LongRef,
    private val updateIntervalMs: Long
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val now = System.currentTimeMillis()
        // Only a non-empty chunk sets the first-chunk time, so an empty leading emit does not
        // start the clock, while lastChunkAt moves on every emit.
        if (value.isNotEmpty() && firstChunkAt.element == 0L) {
            firstChunkAt.element = now
        }
        lastChunkAt.element = now
        currentSegment.element = currentSegment.element + value
        totalContent.element = totalContent.element + value
        // Whitespace-only chunks are still appended but never flag the segment as having content.
        if (value.trim().isNotEmpty()) {
            segmentHasContent.element = true
        }

        // Stream the chunk to TTS when this message is the one being spoken
        if (viewModel._currentTtsMessageId.value == placeholderId && value.isNotEmpty()) {
            try {
                viewModel.ttsService.addStreamingText(value)
            } catch (e: Exception) {
                Log.w("ChatViewModel", "Failed to add text to TTS stream: ${e.message}")
            }
        }

        // Update streaming content state
        val updatedStreamingContents = viewModel._streamingContents.value.toMutableMap()
        updatedStreamingContents[placeholderId] = totalContent.element
        viewModel._streamingContents.value = updatedStreamingContents

        // Periodically write to DB
        val nowDb = System.currentTimeMillis()
        // The comparison is strict: e.g. with updateIntervalMs 500, a chunk exactly 500 ms after
        // the last write is not saved, and one at 501 ms is.
        if (nowDb - lastUpdateTime.element > updateIntervalMs) {
            viewModel.repository.updateMessageContent(placeholderId, totalContent.element.trimEnd())
            lastUpdateTime.element = nowDb
        }
    }
}
