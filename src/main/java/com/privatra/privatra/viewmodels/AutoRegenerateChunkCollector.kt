/*
 * Collects the streamed chunks of an auto-regenerated reply into mutable holders that it shares
 * with the finalizer, so the finalizer can read the text and chunk timestamps. For each chunk it
 * appends the text, may feed the text to text-to-speech, publishes it under the placeholder id and
 * sometimes saves it.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class AutoRegenerateChunkCollector(
    private val firstChunkAt: Ref.LongRef,
    private val lastChunkAt: Ref.LongRef,
    private val totalContent: Ref.ObjectRef<String>,
    private val autoReadoutEnabled: Boolean,
    private val viewModel: ChatViewModel,
    private val placeholderId: String,
    private val lastUpdateTime: Ref.LongRef,
    private val updateIntervalMs: Long
) : FlowCollector<String> {
    override suspend fun emit(chunk: String) {
        val currentTime = System.currentTimeMillis()
        // Only the first non-empty chunk sets the start time, but every chunk, even an empty one,
        // moves lastChunkAt.
        if (chunk.isNotEmpty() && firstChunkAt.element == 0L) {
            firstChunkAt.element = currentTime
        }
        lastChunkAt.element = currentTime
        totalContent.element += chunk

        // Speech only gets text while this placeholder is the message being read aloud.
        if (autoReadoutEnabled && viewModel._currentTtsMessageId.value == placeholderId && chunk.isNotEmpty()) {
            try {
                viewModel.ttsService.addStreamingText(chunk)
            } catch (e: Exception) {
                Log.w("ChatViewModel", "Failed to add text to TTS stream during auto-regenerate: ${e.message}")
            }
        }
        // The code builds a new map and assigns it, leaving the map already held by the state
        // unchanged.
        val newMap = viewModel._streamingContents.value.toMutableMap()
        newMap[placeholderId] = totalContent.element
        viewModel._streamingContents.value = newMap

        val updateTime = System.currentTimeMillis()
        // This limits saves: with a 500 ms interval and chunks 300 ms apart after a save at 0, the
        // chunk at 300 is skipped and the one at 600 is saved.
        if (updateTime - lastUpdateTime.element > updateIntervalMs) {
            viewModel.repository.updateMessageContent(placeholderId, totalContent.element.trimEnd())
            lastUpdateTime.element = updateTime
        }
    }
}
