/*
 * Finishes a regeneration after an exception; timestamps arrive as LongRef holders, so run reads
 * whatever the streaming side last stored in them, while time and netTime only reach the log line.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import kotlin.jvm.internal.Ref

/** Exception path of a regeneration: stores the trimmed content, then finalizes the message with the measured stream time. */
class RegenerateResponseFinalizer(
    private val viewModel: ChatViewModel,
    private val placeholderId: String,
    private val finalContent: String,
    private val time: Long,
    private val ragSearchTimeMs: Ref.LongRef,
    private val netTime: Long,
    private val lastChunkAt: Ref.LongRef,
    private val firstChunkAt: Ref.LongRef,
    private val generationStartTime: Long
) {
    suspend fun run() {
        viewModel.repository.updateMessageContent(placeholderId, finalContent.trimEnd())
        Log.d("ChatViewModel", "About to call finalizeMessage for regeneration (exception) (raw=${time}ms, rag=${ragSearchTimeMs.element}ms, net=${netTime}ms)")
        val streamEndMs = if (lastChunkAt.element > 0L) lastChunkAt.element else System.currentTimeMillis()
        // A zero timestamp means no chunk was seen; e.g. first 2000 and last 5000 give 3000 ms, a
        // zero first falls back to generationStartTime, and the result is floored at 1 ms.
        val netMs = (streamEndMs - (if (firstChunkAt.element > 0L) firstChunkAt.element else generationStartTime)).coerceAtLeast(1L)
        viewModel.finalizeMessage(placeholderId, finalContent, netMs)
    }
}
