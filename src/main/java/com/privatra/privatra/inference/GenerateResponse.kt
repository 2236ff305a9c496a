/*
 * Sends one prompt through a fresh conversation and returns the whole reply as one string, joining
 * the text parts of every streamed message in arrival order.
 */
package com.privatra.privatra.inference

import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Engine

internal suspend fun generateResponse(
    engine: Engine,
    service: LiteRtLmInferenceService,
    prompt: String
): String {
    val buffer = StringBuilder()
    val config = service.buildConversationConfig()
    // use closes the conversation even if collection fails.
    engine.createConversation(config).use { conversation ->
        conversation.sendMessageAsync(prompt).collect { message ->
            // Extract only text content and join if multiple parts
            val textParts = message.contents.contents.filterIsInstance<Content.Text>().map { it.text }
            buffer.append(textParts.joinToString(""))
        }
    }
    return buffer.toString()
}
