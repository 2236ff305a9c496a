/*
 * Appends each streamed chunk to the shared retryText holder, then hands the whole accumulated
 * text, not the chunk, to updateStreamingAssistant.
 */
package com.privatra.privatra.viewmodels

// Collect streaming retry response
internal class VibeCoderRetryCollector(
    private val retryText: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val viewModel: VibeCoderViewModel,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        retryText.element += value
        viewModel.updateStreamingAssistant(retryText.element)
    }
}
