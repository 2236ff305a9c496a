/*
 * Collects one request's streamed LLM results. It counts tokens, stamps the first-token time, logs
 * prefill, decode and total timings, and then forwards each result to the service's
 * handleStreamResult. The counters are caller-supplied Ref.LongRef objects, so the caller sees
 * every value written here.
 */
package com.privatra.privatra.inference

import android.util.Log

import com.midanix.sdk.bean.LlmStreamResult

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class LlmStreamCollector(
    private val scope: CoroutineScope,
    private val tokenCount: Ref.LongRef,
    private val firstTokenAt: Ref.LongRef,
    private val service: NexaInferenceService,
    private val requestId: String,
    private val llmStart: Long,
    private val requestStart: Long,
    private val callbackFlow: ProducerScope<String>,
    private val isThinkingModel: Boolean,
    private val isHarmonyModel: Boolean,
) : FlowCollector<LlmStreamResult> {
    override suspend fun emit(value: LlmStreamResult) {
        // Once the scope is inactive, a value is dropped entirely: it is not counted, not logged
        // and not forwarded.
        if (scope.isActive) {
            when (value) {
                is LlmStreamResult.Token -> {
                    tokenCount.element++
                    if (firstTokenAt.element == 0L) {
                        firstTokenAt.element = System.currentTimeMillis()
                        Log.i(
                            service.TAG,
                            "GEN[$requestId] LLM first_token prefill=${firstTokenAt.element - llmStart}ms total_to_first_token=${firstTokenAt.element - requestStart}ms"
                        )
                    }
                }
                is LlmStreamResult.Completed -> {
                    val completedAt = System.currentTimeMillis()
                    // If no token arrived, firstTokenAt is still 0, so decode is reported as 0
                    // rather than the full clock value.
                    val decodeMs = if (firstTokenAt.element > 0L) completedAt - firstTokenAt.element else 0L
                    Log.i(
                        service.TAG,
                        "GEN[$requestId] LLM completed total=${completedAt - requestStart}ms decode=${decodeMs}ms tokens=${tokenCount.element}"
                    )
                }
                else -> {}
            }
            // Forwarding follows the bookkeeping and covers result types the when ignores.
            service.handleStreamResult(callbackFlow, value, isThinkingModel, isHarmonyModel)
        }
    }
}
