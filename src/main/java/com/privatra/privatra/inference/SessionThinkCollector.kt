/*
 * Turns each streamed model message into strings for a downstream collector, keeping reasoning
 * apart from answer text. With thinking on, a message with a non-empty thought channel emits the
 * opening marker once, then its thought text. The first later message without thought emits the
 * closing marker once, then its own text. The flags are BooleanRef holders, so the open/close
 * state lasts across messages.
 */
package com.privatra.privatra.inference

import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Message

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class SessionThinkCollector(
    private val useThinking: Boolean,
    private val sentThinkOpen: Ref.BooleanRef,
    private val collector: FlowCollector<String>,
    private val service: LiteRtLmInferenceService,
    private val sentThinkClose: Ref.BooleanRef,
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        // Extract only text content and join if multiple parts
        val textParts = value.contents.contents.filterIsInstance<Content.Text>().map { it.text }
        val token = textParts.joinToString("")
        val thought = if (this.useThinking) {
            try {
                value.channels?.get("thought")
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }

        if (this.useThinking && !thought.isNullOrEmpty()) {
            if (!this.sentThinkOpen.element) {
                this.collector.emit("\u200B\u200BTHINK\u200B\u200B")
                this.sentThinkOpen.element = true
            }
            val (tokenT) = service.processLlamaStopTokens(thought)
            if (!tokenT.isEmpty()) {
                this.collector.emit(tokenT)
            }
        } else {
            val (token1) = service.processLlamaStopTokens(token)
            if (this.sentThinkOpen.element && !this.sentThinkClose.element) {
                this.collector.emit("\u200B\u200BENDTHINK\u200B\u200B")
                this.sentThinkClose.element = true
            }
            if (!token1.isEmpty()) {
                this.collector.emit(token1)
            }
        }
    }
}
