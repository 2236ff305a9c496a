/*
 * Renders one chat row for a lazy list: it looks up the message by index, overlays any text still
 * streaming for it, and decides from its role, position and loading state which actions to offer.
 * Each action is handed to MessageBubble as a callback, or as null when it does not apply. Reading
 * the State fields inside invoke makes the row recompose when streaming text, messages, loading or
 * speaking state change.
 */
package com.privatra.privatra.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.privatra.privatra.components.MessageBubble
import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.utils.LocaleHelper
import com.privatra.privatra.viewmodels.ChatViewModel

class ChatScreenItemContent(
    private val items: List<MessageEntity>,
    private val latestUserMessage: MessageEntity?,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val ttsService: TtsService,
    private val currentTtsMessageId: String?,
    private val streamingContents: State<Map<String, String>>,
    private val messages: State<List<MessageEntity>>,
    private val isLoading: State<Boolean>,
    private val isLoadingModel: State<Boolean>,
    private val isEditingLastPrompt: MutableState<Boolean>,
    private val editedPromptText: MutableState<String>,
    private val manualTtsMessageId: MutableState<String?>,
    private val isTtsSpeaking: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        val activeStreamingContents = streamingContents.value
        // Streaming content for this message, or empty when nothing is streaming
        val displayText = activeStreamingContents[message.id] ?: ""

        // Regenerate is offered only on the newest assistant message and only when idle; e.g. with
        // messages [user A, assistant B, user C, assistant D], only D qualifies, and none does
        // while isLoading is true or while its content is the "…" placeholder.
        val isLastAssistantMessage = !message.isFromUser && message.content != "…" && 
            (message == messages.value.lastOrNull { !it.isFromUser }) && !isLoading.value && !isLoadingModel.value
        // Matched by id against latestUserMessage, so a null latest message makes no row editable.
        val isLatestUserMessage = message.isFromUser && message.id == latestUserMessage?.id && 
            !isLoading.value && !isLoadingModel.value

        MessageBubble(
            message = message,
            contentTextOverride = displayText,
            onRegenerateClick = if (isLastAssistantMessage) {
                // Keyed remember keeps the same action instance across recompositions until the
                // view model, context or message changes.
                remember(viewModel, context, message) { ChatScreenRegenerateAction(viewModel, context, message) }
            } else { null },
            onEditClick = if (isLatestUserMessage) {
                remember(message) { ChatScreenEditLastPromptAction(message, isEditingLastPrompt, editedPromptText) }
            } else { null },
            onSpeakClick = if (!message.isFromUser && 
                !isLoading.value && 
                !isLoadingModel.value && 
                displayText.isEmpty() && 
                message.content != "…") {
                // Requires an empty displayText, so the speak button stays hidden while this
                // message is still streaming.
                remember(viewModel, message) { { viewModel.enableManualTtsForMessage(message.id, message.content) } }
            } else null,
            onManualPlayClick = if (!message.isFromUser && message.content.isNotBlank()) {
                // Marks this row as the manually played message before asking the view model to
                // speak the given text.
                remember(message, context, viewModel) {
                    { text: String ->
                        manualTtsMessageId.value = message.id
                        LocaleHelper.getCurrentLocale(context)
                        viewModel.enableManualTtsForMessage(message.id, text)
                    }
                }
            } else null,
            onManualStopClick = if (!message.isFromUser && message.content.isNotBlank()) {
                // Stop clears the manual marker and the view model's current TTS message after
                // halting playback, so no row keeps showing as playing.
                remember(ttsService, viewModel) {
                    {
                        ttsService.stop()
                        manualTtsMessageId.value = null
                        viewModel.clearCurrentTtsMessage()
                    }
                }
            } else null,
            isTtsPlaying = isTtsSpeaking.value && currentTtsMessageId == message.id,
            onEditAssistantResponse = if (!message.isFromUser) ChatScreenEditAssistantResponse(viewModel, message) else null
        )
    }
}
