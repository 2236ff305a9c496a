/*
 * Runs one chat send as a coroutine body. It stores the user's message with any image, document or
 * audio attachment, adds a placeholder reply, loads the model and streams the model's answer into
 * the placeholder. It then finalizes the answer, or keeps the partial text if the coroutine is
 * cancelled. Shared Ref holders let the caller read the audio, processed image URI and file info
 * that send fills in. A finished answer that nearly repeats the previous assistant reply resets
 * the chat's session.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.privatra.privatra.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.privatra.privatra.R
import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.utils.FileUtils
import com.privatra.privatra.utils.LocaleHelper
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

/**
 * A SuspendLambda of arity two (scope and continuation) whose captured values are all constructor
 * parameters, so each start needs a fresh instance with its own started flag.
 */
internal class SendMessageCoroutine(
    val viewModel: ChatViewModel,
    val currentUserMessage: MessageEntity,
    val modelAudioData: Ref.ObjectRef<ByteArray?>,
    val chatId: String,
    val history: String,
    val processedAttachmentUri: Ref.ObjectRef<Uri>,
    val attachmentFileInfo: Ref.ObjectRef<FileUtils.FileInfo>,
    val appContext: Context,
    val placeholderId: String,
    val messageText: String,
    val attachmentUri: Uri?,
    val audioData: ByteArray?,
    completion: Continuation<SendMessageCoroutine?>?
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * The value argument, the scope, is not kept, because send never reads it; only the completion
     * changes between copies.
     */
    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val cont =
            SendMessageCoroutine(
                viewModel,
                currentUserMessage,
                modelAudioData,
                chatId,
                history,
                processedAttachmentUri,
                attachmentFileInfo,
                appContext,
                placeholderId,
                messageText,
                attachmentUri,
                audioData,
                completion as Continuation<SendMessageCoroutine?>
            )
        return cont as Continuation<Unit>
    }

    public override operator fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Unit>
    ): Any? {
        // Each invocation builds a new instance and runs it at once with a successful Unit result.
        return (create(scope, continuation) as SendMessageCoroutine).invokeSuspend(Result.success(Unit))
    }

    // Set once the body has started; the next call is the body finishing, which ends the
    // coroutine with it.
    private var started = false

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure passed back on resume is rethrown here, so an exception from send reaches this
        // coroutine's completion.
        result.getOrThrow()
        if (started) return Unit
        started = true
        // send runs with this object as its continuation: if it finishes without suspending, its
        // result returns directly; otherwise the later resume re-enters invokeSuspend with started
        // already true and returns Unit.
        return ::send.startCoroutineUninterceptedOrReturn(this)
    }

    /**
     * Stores the prompt (a resend after a context reset reuses the stored one) and a "…"
     * placeholder, loads the model, streams the reply into the placeholder and finalizes it.
     */
    private suspend fun send(): Any? {
        // With no current model, nothing is stored and no loading flag is raised.
        val model = viewModel.currentModel ?: return Unit
        // Passed to finalizeResponse; while it stays false, the finally block clears the loading
        // state and the repetition check runs.
        val triggeredRetry = Ref.BooleanRef()
        viewModel._isLoading.value = true
        viewModel.setGenerating(true)
        try {
            // The chat title is the first 40 characters of the typed text, so a 100-character
            // message gives a 40-character title.
            if (viewModel.repository.getChat(chatId) == null) viewModel.repository.createChat(messageText.take(40), id = chatId)
            // The message records its attachment; an image is kept in the app's storage, a
            // document's text joins the prompt, and what the model can take is handed to it.
            var userMessage = currentUserMessage
            var promptText = currentUserMessage.content
            val images = mutableListOf<Bitmap>()
            if (attachmentUri != null) {
                // The resulting IllegalStateException is not caught below, so only the outer
                // finally runs before it propagates.
                val info = checkNotNull(FileUtils.getFileInfo(appContext, attachmentUri)) { "Cannot read $attachmentUri" }
                attachmentFileInfo.element = info
                if (info.type.startsWith("image/")) {
                    processedAttachmentUri.element = ImageCopyTask(appContext, attachmentUri).copyImageToInternalStorage()
                    val path = processedAttachmentUri.element.path
                    userMessage = userMessage.copy(attachmentPath = path, attachmentType = "image", attachmentFileName = info.name, attachmentFileSize = info.size)
                    // A bitmap reaches the model only if it supports vision and vision is enabled;
                    // a file that fails to decode is skipped.
                    if (model.supportsVision && !viewModel.isVisionDisabled) BitmapFactory.decodeFile(path)?.let(images::add)
                } else {
                    userMessage = userMessage.copy(attachmentPath = attachmentUri.toString(), attachmentType = "document", attachmentFileName = info.name, attachmentFileSize = info.size)
                    // Extracted text is placed before the prompt under a header line; a null
                    // extraction leaves the prompt unchanged.
                    FileUtils.extractTextContent(appContext, attachmentUri, info.type)?.let { promptText = "[Document: ${info.name}]\n$it\n\n$promptText" }
                }
            }
            if (audioData != null) {
                // The file is named from the message timestamp, e.g. 42 gives audio/audio_42.wav;
                // mkdirs creates the audio folder first.
                val file = File(appContext.filesDir, "audio/audio_${currentUserMessage.timestamp}.wav").apply { parentFile?.mkdirs() }
                file.writeBytes(audioData)
                // Audio overrides any attachment fields set above, so the stored message records
                // only the recording.
                userMessage = userMessage.copy(attachmentPath = file.path, attachmentType = "audio", attachmentFileName = file.name, attachmentFileSize = audioData.size.toLong())
                if (model.supportsAudio && !viewModel.isAudioDisabled) modelAudioData.element = audioData
            }
            promptText = viewModel.withMemory(promptText, messageText)
            // On a retry after a context reset the user message is already stored, so only the
            // placeholder is added.
            if (!viewModel.isRetryAfterContextReset) viewModel.repository.addMessage(userMessage)
            // One millisecond after the user message, so the placeholder sorts directly after it.
            viewModel.repository.addMessage(MessageEntity(placeholderId, chatId, "…", false, currentUserMessage.timestamp + 1))
            viewModel._isLoadingModel.value = true
            try {
                viewModel.loadCurrentModel()
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Model load failed", e)
                // The placeholder is removed so no empty reply stays; the outer finally still
                // clears the loading flags.
                viewModel.repository.deleteMessageById(placeholderId)
                viewModel.showError(appContext.getString(R.string.model_load_failed) + ": " + e.message)
                return Unit
            } finally {
                viewModel._isLoadingModel.value = false
            }
            // With history "user: hi\nassistant: hello", the body becomes that text, a blank line,
            // then "user: <prompt>\nassistant:"; empty history leaves just the last two lines.
            val prompt = viewModel.applyPerModelSystemPrompt(
                (if (history.isNotEmpty()) "$history\n\n" else "") + "user: $promptText\nassistant:", model
            )
            val webSearchEnabled = WebSearchEnabledReader(viewModel).run()
            // Auto-readout stops current speech, follows the app locale and marks the placeholder
            // as the message to be read.
            if (viewModel.themePreferences.getAutoReadoutEnabled().first()) {
                viewModel.ttsService.stop()
                viewModel.ttsService.setLanguage(LocaleHelper.getCurrentLocale(appContext))
                viewModel._currentTtsMessageId.value = placeholderId
            }
            val firstChunkAt = Ref.LongRef()
            val lastChunkAt = Ref.LongRef()
            val totalContent = Ref.ObjectRef<String>().apply { element = "" }
            val generationStartTime = System.currentTimeMillis()
            // Wrapped once so that both the normal path and autoRegenerateAfterNoResponse finalize
            // with the same arguments.
            val finish: suspend (String) -> Unit = { content ->
                viewModel.finalizeResponse(
                    content, triggeredRetry, placeholderId, chatId, appContext, lastChunkAt, firstChunkAt,
                    generationStartTime, messageText, attachmentUri, audioData
                )
            }
            try {
                // The collector gets the timing holders and totalContent; the code after collect
                // reads totalContent as the accumulated reply.
                viewModel.inferenceService
                    .generateResponseStreamWithSession(prompt, model, chatId, images, modelAudioData.element, webSearchEnabled)
                    .collect(
                        SendMessageChunkCollector(
                            firstChunkAt, lastChunkAt, Ref.ObjectRef<String>().apply { element = "" }, totalContent,
                            Ref.BooleanRef(), viewModel, placeholderId, Ref.LongRef(), ChatViewModel.STREAM_DB_INTERVAL_MS
                        )
                    )
                // A blank answer on the first generation since the model loaded is regenerated,
                // with finish passed along; any other answer is finalized directly.
                if (totalContent.element.isBlank() && viewModel.firstGenerationSinceLoad) {
                    viewModel.autoRegenerateAfterNoResponse(
                        prompt, model, chatId, images, modelAudioData.element, webSearchEnabled, placeholderId, finish
                    )
                } else {
                    finish(totalContent.element)
                }
            } catch (e: CancellationException) {
                // A stopped reply keeps what had streamed.
                withContext(NonCancellable) {
                    // NonCancellable lets these suspending writes finish inside a cancelled job;
                    // the stored text is sanitized, while finalizeMessage gets the raw text.
                    viewModel.repository.updateMessageContent(placeholderId, viewModel.sanitizeModelOutput(totalContent.element))
                    viewModel.finalizeMessage(placeholderId, totalContent.element, 1L)
                }
                // Rethrown so the coroutine stays cancelled; this clause must precede the
                // Exception clause, which would otherwise catch cancellation.
                throw e
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Generation failed", e)
                // Other failures are logged and whatever streamed is finalized like a normal
                // answer.
                finish(totalContent.element)
            }
            // Not reached after cancellation or a failed model load, and skipped when a retry was
            // triggered.
            if (!triggeredRetry.element) checkRepetition(totalContent.element)
        } finally {
            // When a retry was triggered, the loading state is left raised for that retry.
            if (!triggeredRetry.element) {
                viewModel.isRetryAfterContextReset = false
                viewModel._isLoading.value = false
                viewModel.setGenerating(false)
            }
            // The placeholder's streaming entry is dropped in every case, retry included.
            viewModel._streamingContents.value = viewModel._streamingContents.value - placeholderId
        }
        return Unit
    }

    /**
     * A reply that says nearly what the previous one said means the model is stuck in its
     * context: the session is reset, and once more shortly after.
     */
    private suspend fun checkRepetition(reply: String) {
        // The newest assistant message other than this placeholder; with none, nothing is
        // compared.
        val previous = viewModel.repository.getMessagesForChat(chatId).lastOrNull { !it.isFromUser && it.id != placeholderId } ?: return
        if (wordJaccardLocal(previous.content, reply) >= REPETITION_SIMILARITY) {
            Log.w("ChatViewModel", "Repetitive reply in chat $chatId, resetting its session")
            viewModel.inferenceService.resetSessionAfterRepetition(chatId)
            // Launched in viewModelScope, so the follow-up reset does not depend on this
            // coroutine's lifetime.
            viewModel.viewModelScope.launch { SessionResetRetryAction(viewModel, chatId).run() }
        }
    }

    companion object {
        private const val REPETITION_SIMILARITY = 0.9

        // Jaccard similarity of the two texts' sets of lower-cased words
        private fun wordJaccardLocal(first: String, second: String): Double {
            // Splitting on non-word runs, "Hello, hello world!" gives {hello, world}, which scores
            // 1.0 against "hello world".
            val tokensA =
                Regex("\\W+")
                    .split(first.lowercase(Locale.ROOT))
                    .filter { it.isNotBlank() }
                    .toSet()
            val tokensB =
                Regex("\\W+")
                    .split(second.lowercase(Locale.ROOT))
                    .filter { it.isNotBlank() }
                    .toSet()
            // An empty set on either side scores 0, so blank replies never count as repetition.
            if (tokensA.isEmpty() || tokensB.isEmpty()) return 0.0
            val inter = tokensA.intersect(tokensB).size.toDouble()
            val union = tokensA.union(tokensB).size.toDouble()
            return if (union == 0.0) 0.0 else inter / union
        }

        /**
         * A user message with content "hi" gives "user: hi", the role prefix format that send uses
         * for the new prompt line.
         */
        internal fun toPromptLine(message: MessageEntity): CharSequence {
            val role = if (message.isFromUser) "user: " else "assistant: "
            return role + message.content
        }
    }
}
