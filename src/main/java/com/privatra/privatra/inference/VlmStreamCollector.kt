/*
 * Collects one request's streamed VLM results. It counts tokens in caller-shared Ref.LongRef
 * counters, stamps the first-token time, and logs prefill, image preparation, decode and total
 * timings. It then forwards each result, whatever its type, to the service's handleStreamResult.
 */
package com.privatra.privatra.inference

import android.util.Log

import com.midanix.sdk.bean.LlmStreamResult

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class VlmStreamCollector(
    private val scope: CoroutineScope,
    private val tokenCount: Ref.LongRef,
    private val firstTokenAt: Ref.LongRef,
    private val vlmStart: Long,
    private val requestStart: Long,
    private val service: NexaInferenceService,
    private val requestId: String,
    private val imagePrepMs: Long,
    private val callbackFlow: ProducerScope<String>,
    private val isThinkingModel: Boolean,
    private val isHarmonyModel: Boolean
) : FlowCollector<LlmStreamResult> {
    override suspend fun emit(value: LlmStreamResult) {
        // If the scope is no longer active, the value is silently skipped: it is not counted,
        // logged or forwarded.
        if (scope.isActive) {
            when (value) {
                is LlmStreamResult.Token -> {
                    tokenCount.element++
                    if (firstTokenAt.element == 0L) {
                        firstTokenAt.element = System.currentTimeMillis()
                        // For example, with requestStart 500, vlmStart 900 and the first token at
                        // 1400, prefill is 500ms and total_to_first_token is 900ms; imagePrepMs is
                        // logged exactly as passed in.
                        val prefillMs = firstTokenAt.element - vlmStart
                        val totalToFirstTokenMs = firstTokenAt.element - requestStart
                        Log.i(service.TAG, "GEN[$requestId] VLM first_token prefill=${prefillMs}ms total_to_first_token=${totalToFirstTokenMs}ms image_prep=${imagePrepMs}ms")
                    }
                }

                is LlmStreamResult.Completed -> {
                    val completedAt = System.currentTimeMillis()
                    // Without any token, firstTokenAt stays 0 and decode is reported as 0.
                    val decodeMs = if (firstTokenAt.element > 0L) completedAt - firstTokenAt.element else 0L
                    Log.i(
                        service.TAG,
                        "GEN[$requestId] VLM completed total=${completedAt - requestStart}ms decode=${decodeMs}ms tokens=${tokenCount.element}"
                    )
                }

                else -> {}
            }
            // Forwarding always comes after the timing updates, so the counters are current when
            // the service handles the value.
            service.handleStreamResult(callbackFlow, value, isThinkingModel, isHarmonyModel)
        }
    }
}
