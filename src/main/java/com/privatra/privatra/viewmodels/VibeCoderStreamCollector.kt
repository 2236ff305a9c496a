/*
 * Accumulates streamed chunks in the caller's responseText holder. After every chunk,
 * updateStreamingAssistant receives the full text so far, for example "He" then "Hello".
 */
package com.privatra.privatra.viewmodels

internal class VibeCoderStreamCollector(
    private val responseText: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val viewModel: VibeCoderViewModel,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        responseText.element += value
        viewModel.updateStreamingAssistant(responseText.element)
    }
}
