/*
 * Settles the placeholder message once generation ends. If a GGUF model returns blank output, it
 * retries once: it deletes the placeholder, resets the chat session, drops history once and calls
 * sendMessage again on the main thread. Otherwise the placeholder gets either the localized
 * no-response text or the sanitized output, and finalizeMessage records it with the elapsed time.
 */
package com.privatra.privatra.viewmodels

import android.net.Uri
import android.util.Log
import com.privatra.privatra.R
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.finalizeResponse(
    finalContent: String,
    triggeredRetry: Ref.BooleanRef,
    placeholderId: String,
    chatId: String,
    context: android.content.Context,
    lastChunkAt: Ref.LongRef,
    firstChunkAt: Ref.LongRef,
    generationStartTime: Long,
    messageText: String,
    attachmentUri: Uri?,
    audioData: ByteArray?
) {
        if (finalContent.isBlank()) {
            // Check if this is a GGUF model and we haven't retried yet
            val isGguf = currentModel?.modelFormat?.equals("gguf", ignoreCase = true) == true
            // The isRetryAfterContextReset check stops a blank reply from retrying again while
            // that flag is set.
            if (isGguf && !isRetryAfterContextReset) {
                 Log.w("ChatViewModel", "No response from GGUF model (error path) - context window likely full. Auto-resetting session and retrying...")
                 // triggeredRetry is a shared reference, so the caller can see that a retry
                 // replaced this response.
                 triggeredRetry.element = true
                 isRetryAfterContextReset = true
                 repository.deleteMessageById(placeholderId)
                 try {
                     inferenceService.resetChatSession(chatId)
                     Log.d("ChatViewModel", "Successfully reset GGUF model for chat $chatId (error path)")
                 } catch (e: Exception) {
                     Log.e("ChatViewModel", "Failed to reset GGUF model (error path): ${e.message}")
                 }
                 dropHistoryOnce = true
                 // sendMessage runs on the main dispatcher with the original text, attachment and
                 // audio.
                 withContext(Dispatchers.Main) {
                     sendMessage(context, messageText, attachmentUri, audioData)
                 }
                 return
            }
            // Case 1: No response produced
            Log.w("ChatViewModel", "No response produced in error path \u2013 showing error to user")
            val msg = context.getString(R.string.no_response_produced)
            repository.updateMessageContent(placeholderId, msg.trimEnd())
            // Elapsed time runs from the first chunk to the last chunk, and falls back to the
            // generation start and to the current time when a chunk time is 0. For example, with
            // no chunks, a start of 1000 and a current time of 1000, the result is 0, which is
            // raised to 1 ms.
            val totalMs = ((if (lastChunkAt.element > 0) lastChunkAt.element else System.currentTimeMillis()) - (if (firstChunkAt.element > 0) firstChunkAt.element else generationStartTime)).coerceAtLeast(1L)
            finalizeMessage(placeholderId, msg, totalMs)
        } else {
            // Case 2: Response produced, proceed to finalize
            val cleaned = sanitizeModelOutput(finalContent)
            repository.updateMessageContent(placeholderId, cleaned.trimEnd())
            Log.d("ChatViewModel", "About to call finalizeMessage (NonCancellable)")
            
            // This uses the same formula as the blank path, so a first chunk at 2000 and a last
            // chunk at 5000 give 3000 ms.
            val totalMs = ((if (lastChunkAt.element > 0) lastChunkAt.element else System.currentTimeMillis()) - (if (firstChunkAt.element > 0) firstChunkAt.element else generationStartTime)).coerceAtLeast(1L)
            finalizeMessage(placeholderId, cleaned, totalMs)
        }
    }
