/*
 * Ends an auto-regenerate stream by saving the trimmed text, then passes the untrimmed text and a
 * latency to finalizeMessage.
 */
package com.privatra.privatra.viewmodels

import kotlin.jvm.internal.Ref

internal class AutoRegenerateFinalizer(
    private val viewModel: ChatViewModel,
    private val placeholderId: String,
    private val totalContent: Ref.ObjectRef<String>,
    private val lastChunkAt: Ref.LongRef,
    private val firstChunkAt: Ref.LongRef
) {
    suspend operator fun invoke() {
        viewModel.repository.updateMessageContent(placeholderId, totalContent.element.trimEnd())

        // A zero timestamp means no chunk was recorded, so the current time is used instead;
        // coerceAtLeast keeps the latency at least 1, so first and last chunks both at 1000 give
        // 1.
        val endTimeMs = if (lastChunkAt.element > 0L) lastChunkAt.element else System.currentTimeMillis()
        val startTimeMs = if (firstChunkAt.element > 0L) firstChunkAt.element else System.currentTimeMillis()
        val latencyMs = (endTimeMs - startTimeMs).coerceAtLeast(1L)

        viewModel.finalizeMessage(placeholderId, totalContent.element, latencyMs)
    }
}
