/*
 * Regenerates an assistant reply by building a "user:/assistant:" prompt from the history and the
 * user message, loading the current model and streaming tokens from the inference service. Each
 * token is cleaned, and the visible text builds up under the placeholder id in the view model's
 * streaming-contents map, with optional spoken readout. When the stream ends, the trimmed text is
 * stored and the message is finalized with the time from first to last visible token. Any
 * exception hands the partial text and timings to a finalizer that runs under NonCancellable. The
 * finally block then clears the loading flags and the streaming entry.
 */
package com.privatra.privatra.viewmodels

import android.graphics.Bitmap
import android.util.Log

import com.privatra.privatra.data.MessageEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformWhile

/**
 * Regenerates the assistant response for a user message and streams it into the placeholder message.
 */
internal class RegenerateResponseTask(
    private val history: String,
    private val userMessage: Ref.ObjectRef<MessageEntity>,
    private val chatId: String,
    private val viewModel: ChatViewModel,
    private val images: List<Bitmap>,
    private val placeholderId: String,
    private val context: android.content.Context
) {
    suspend fun execute() {
        val generationStart = System.currentTimeMillis()
        val ragMs = Ref.LongRef()
        // Starts empty so the catch block can always pass along whatever partial text arrived
        // before a failure.
        val accumulatedResponse = Ref.ObjectRef<String>().apply { element = "" }
        var firstTokenTime = Ref.LongRef()
        var lastTokenTime = Ref.LongRef()
        var ttsStarted = Ref.LongRef()

        try {
            // The prompt ends with "assistant:" so the model continues as the assistant; with
            // history "user: hi\nassistant: hello" the history comes first, then a blank line,
            // then the new user turn.
            val fullPrompt = if (history.isNotEmpty()) {
                "${history}\n\n" +
                "user: ${userMessage.element.content}\n" +
                "assistant:"
            } else {
                "user: ${userMessage.element.content}\n" +
                "assistant:"
            }

            // Only the first 100 characters are logged, with "..." added when the prompt is
            // longer.
            Log.d("ChatViewModel", "Regeneration prompt for chat $chatId: '${fullPrompt.take(100)}${if (fullPrompt.length > 100) "..." else ""}'")

            // If loadModel throws, this flag stays true until the finally block resets it.
            viewModel._isLoadingModel.value = true
            viewModel.inferenceService.loadModel(viewModel.getCurrentModel()!!, viewModel._selectedBackend.value, viewModel._selectedNpuDeviceId.value)
            viewModel._isLoadingModel.value = false

            val searchEnabled = viewModel.themePreferences.getWebSearchEnabled().first()
            val finalPrompt = viewModel.applyPerModelSystemPrompt(fullPrompt, viewModel.getCurrentModel())

            val inferenceFlow = viewModel.inferenceService.generateResponseStreamWithSession(
                finalPrompt,
                viewModel.getCurrentModel()!!,
                chatId,
                images,
                null,
                searchEnabled
            )

            // A failed preference read counts as readout disabled, so generation still goes ahead.
            val isAutoTtsEnabled = try {
                viewModel.themePreferences.getAutoReadoutEnabled().first()
            } catch (e: Exception) {
                false
            }

            val ttsDelayMs = 50L
            if (isAutoTtsEnabled) {
                Log.d("ChatViewModel", "Auto-readout enabled for regeneration, preparing TTS for streaming message: $placeholderId")
                // Stopping current speech and marking the placeholder as the TTS message means
                // later tokens are spoken only while this id stays current.
                viewModel.getTtsService().stop()

                val currentLocale = com.privatra.privatra.utils.LocaleHelper.getCurrentLocale(context)
                viewModel.getTtsService().setLanguage(currentLocale)
                viewModel._currentTtsMessageId.value = placeholderId
            }

            // The flow ends with the token that holds a stop sequence, which stops the generation.
            inferenceFlow.transformWhile { emit(it); !ResponseCleaningService.cleanToken(it).shouldStop }.collect { sdkToken ->
                if (firstTokenTime.element == 0L) {
                    // Stamped before cleaning, so a first token that cleans down to nothing still
                    // sets the start of the stream time.
                    firstTokenTime.element = System.currentTimeMillis()
                }

                Log.v("ChatViewModel", "SDK Token: '$sdkToken'")
                val cleaningResult = ResponseCleaningService.cleanToken(sdkToken)

                // This catches the last token that transformWhile lets through; return@collect
                // only skips this token, and the collection ends because the upstream flow has
                // stopped.
                if (cleaningResult.shouldStop) {
                    Log.d("ChatViewModel", "Stopping generation due to stop sequence")
                    return@collect
                }

                val token = cleaningResult.cleanedToken

                // Empty cleaned tokens leave lastTokenTime, the text and the UI unchanged.
                if (token.isNotEmpty()) {
                    lastTokenTime.element = System.currentTimeMillis()
                    accumulatedResponse.element += token
                    Log.v("ChatViewModel", "Token: '$token'")

                    val textToSpeak = token
                    if (isAutoTtsEnabled && textToSpeak.isNotEmpty() && ttsStarted.element == 0L) {
                        ttsStarted.element = System.currentTimeMillis()
                        // ttsStarted was just set, so this waits about 50 ms, and only once,
                        // before the first spoken token.
                        kotlinx.coroutines.delay(ttsDelayMs - (System.currentTimeMillis() - ttsStarted.element))
                    }
                    // Read out as it streams while this reply is the one being spoken.
                    if (viewModel._currentTtsMessageId.value == placeholderId) viewModel.getTtsService().addStreamingText(textToSpeak)

                    // Assigns a new map with the full text so far under the placeholder id,
                    // replacing its earlier entry.
                    viewModel._streamingContents.value = viewModel._streamingContents.value + (placeholderId to accumulatedResponse.element)
                }
            }

            // The stored content has trailing whitespace trimmed, while finalizeMessage below gets
            // the untrimmed text.
            viewModel.repository.updateMessageContent(placeholderId, accumulatedResponse.element.trimEnd())

            val completeTime = System.currentTimeMillis()
            val rawTotalMs = completeTime - generationStart
            val netGenerationMs = (rawTotalMs - ragMs.element).coerceAtLeast(1L)
            val finalLastToken = if (lastTokenTime.element > 0L) lastTokenTime.element else System.currentTimeMillis()
            val finalFirstToken = if (firstTokenTime.element > 0L) firstTokenTime.element else generationStart
            // Example: first visible token at 1000 ms and last at 4000 ms gives 3000 ms; with no
            // visible token the span runs from generationStart to now, and at least 1 ms is kept.
            val finalGenerationTimeMs = (finalLastToken - finalFirstToken).coerceAtLeast(1L)

            Log.d("ChatViewModel", "About to call finalizeMessage for regeneration (raw=${rawTotalMs}ms, rag=${ragMs.element}ms, net=${netGenerationMs}ms, stream=${finalGenerationTimeMs}ms)")
            viewModel.finalizeMessage(
                placeholderId,
                accumulatedResponse.element,
                finalGenerationTimeMs
            )
            Log.d("ChatViewModel", "Regeneration completed successfully")
        } catch (e: Exception) {
            val partialText = accumulatedResponse.element
            val finishTime = System.currentTimeMillis()
            val rawMs = finishTime - generationStart
            val netMs = (rawMs - ragMs.element).coerceAtLeast(1L)

            Log.d("ChatViewModel", "Regeneration exception: ${e.javaClass.simpleName}: ${e.message}")
            
            // Record stats on cancel/exception
            withContext(NonCancellable) {
                // NonCancellable lets the finalizer's suspending work finish even when the
                // exception is a coroutine cancellation.
                RegenerateResponseFinalizer(viewModel, placeholderId, partialText, rawMs, ragMs, netMs, lastTokenTime, firstTokenTime, generationStart).run()
            }
        } finally {
            viewModel._isLoadingModel.value = false
            viewModel._isLoading.value = false
            viewModel.setGenerating(false)
            // Removing the entry ends the streaming display for this placeholder whether
            // generation succeeded or failed.
            viewModel._streamingContents.value = viewModel._streamingContents.value - placeholderId
        }
    }
}
