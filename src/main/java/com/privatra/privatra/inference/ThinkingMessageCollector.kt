package com.privatra.privatra.inference

import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Message
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
     * Collector that processes Message objects from LiteRT-LM and emits content.
     * - message.contents contains the generated text (Text objects)
     * - message.channels may contain thinking content under "thought"
     */
    internal class ThinkingMessageCollector(
        private val useThinking: Boolean,
        private val sentThinkOpen: Ref.BooleanRef,
        private val flow: FlowCollector<String>,
        private val service: LiteRtLmInferenceService,
        private val sentThinkClose: Ref.BooleanRef
    ) : FlowCollector<Message> {
        /**
         * Called once per streamed chunk. The two BooleanRef flags outlive each call, so the open
         * and close markers go out at most once per stream.
         */
        override suspend fun emit(message: Message) {
            // Extract text from contents - this is the main generated text
            val mainContent = message.contents.contents
                .filterIsInstance<Content.Text>()
                .joinToString("") { it.text }
            
            // Optionally extract thinking content from channels if present
            val thinkingContent = if (useThinking) {
                try {
                    // Channel data may contain reasoning/thinking content
                    message.channels?.get("thought")
                } catch (e: Exception) {
                    // If there's any issue accessing channels, just skip it
                    null
                }
            } else {
                null
            }
            
            // Empty thinking counts as none, so such chunks fall through to the main content
            // branch.
            val hasThinking = !thinkingContent.isNullOrEmpty()
            
            when {
                // If we have thinking content and we're supposed to show it, wrap it in think markers
                useThinking && hasThinking -> {
                    // The open marker goes only before the first piece of thinking text.
                    if (!sentThinkOpen.element) {
                        flow.emit("\u200B\u200BTHINK\u200B\u200B")
                        sentThinkOpen.element = true
                    }
                    // The non-null assertion holds because hasThinking rules out null. The second
                    // value from processLlamaStopTokens is ignored here.
                    val (cleaned, _) = service.processLlamaStopTokens(thinkingContent!!)
                    if (cleaned.isNotEmpty()) {
                        flow.emit(cleaned)
                    }
                }
                
                // Otherwise, emit the main content normally
                else -> {
                    val (cleaned, _) = service.processLlamaStopTokens(mainContent)
                    
                    // Close think tag if it was opened
                    if (sentThinkOpen.element && !sentThinkClose.element) {
                        // Sent before this chunk's text, even when cleaned is empty, so the
                        // thinking section ends before the answer starts.
                        flow.emit("\u200B\u200BENDTHINK\u200B\u200B")
                        sentThinkClose.element = true
                    }
                    
                    if (cleaned.isNotEmpty()) {
                        flow.emit(cleaned)
                    }
                }
            }
        }
    }
