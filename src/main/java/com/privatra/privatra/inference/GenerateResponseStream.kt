/*
 * Streams a prompt's reply piece by piece: each message's text parts are joined and emitted to the
 * caller's collector from a conversation that is closed afterwards.
 */
package com.privatra.privatra.inference

import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Engine

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun streamResponse(
    flow: FlowCollector<String>,
    engine: Engine,
    service: LiteRtLmInferenceService,
    prompt: String
) {
    engine.createConversation(service.buildConversationConfig()).use { conversation ->
        conversation.sendMessageAsync(prompt).collect { message ->
            val textParts = message.contents.contents.filterIsInstance<Content.Text>().map { it.text }
            val content = textParts.joinToString("")
            // Messages with no text produce nothing downstream.
            if (content.isNotEmpty()) {
                flow.emit(content)
            }
        }
    }
}
