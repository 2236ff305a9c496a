/*
 * Holds a chat screen's state as state flows for the UI: the selected chat id drives the message
 * list, and sending, regenerating or resending an edited prompt each launch a job kept in
 * generationJob. Streamed text sits in _streamingContents under the reply's id until
 * finalizeMessage removes it and stores the reply's word count and rate. Selecting a model reads
 * its saved config, then loads it and sets firstGenerationSinceLoad. At start, memory is restored
 * only after the RAG manager has finished initializing, and then both embedding preferences are
 * watched. Much state is internal so that helper classes in this package can read and write it
 * directly.
 */
package com.privatra.privatra.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.privatra.privatra.R
import com.privatra.privatra.components.splitThinking
import com.privatra.privatra.data.CreatorEntity
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.data.ModelPreferences
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.embedding.RagServiceManager
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.inference.InferenceService
import com.privatra.privatra.repository.ChatRepository
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.utils.LocaleHelper
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The chat: its messages, the chosen model and the generation that streams replies into them.
 * A reply first exists as a "…" placeholder message, whose text streams through
 * _streamingContents and is written to the database as it grows.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(
    internal val context: Context,
    internal val repository: ChatRepository,
    internal val inferenceService: InferenceService
) : ViewModel() {
    internal val themePreferences = ThemePreferences(context)
    private val modelPreferences = ModelPreferences(context)
    internal val ttsService = TtsService(context)

    private val _currentChatId = MutableStateFlow<String?>(null)
    val currentChatId: StateFlow<String?> = _currentChatId.asStateFlow()

    /**
     * Eager sharing starts collecting when the view model is built, so a value is at hand before
     * any screen subscribes; the list is empty until the repository emits.
     */
    val chats = repository.chats.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val creators = repository.creators.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * flatMapLatest drops the old chat's flow on each id change, so a switch can't be followed by
     * messages of the previous chat; a null id yields an empty list.
     */
    val messages: StateFlow<List<MessageEntity>> = _currentChatId
        .flatMapLatest { chatId -> if (chatId == null) flowOf(emptyList()) else repository.messagesForChat(chatId) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Keyed by message id; the chunk collectors put a new map here on every chunk, and
     * finalizeMessage takes the key out.
     */
    internal val _streamingContents = MutableStateFlow<Map<String, String>>(emptyMap())
    val streamingContents: StateFlow<Map<String, String>> = _streamingContents.asStateFlow()
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    internal val _isLoadingModel = MutableStateFlow(false)
    val isLoadingModel: StateFlow<Boolean> = _isLoadingModel.asStateFlow()
    /**
     * No public flow reads this; in the code here only setGenerating writes it.
     */
    private val _isGenerating = MutableStateFlow(false)
    internal val _currentTtsMessageId = MutableStateFlow<String?>(null)
    val currentTtsMessageId: StateFlow<String?> = _currentTtsMessageId.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedModel = MutableStateFlow<LLMModel?>(null)
    val selectedModel: StateFlow<LLMModel?> = _selectedModel.asStateFlow()
    private val _availableModels = MutableStateFlow<List<LLMModel>>(emptyList())
    val availableModels: StateFlow<List<LLMModel>> = _availableModels.asStateFlow()
    /**
     * A view over _selectedModel, so assigning currentModel also updates the flow the UI watches.
     */
    internal var currentModel: LLMModel?
        get() = _selectedModel.value
        set(value) {
            _selectedModel.value = value
        }
    internal val _selectedBackend = MutableStateFlow<LlmInference.Backend?>(null)
    internal val _selectedNpuDeviceId = MutableStateFlow<String?>(null)
    /**
     * Both flags come from the model's saved config in selectModel and are false when it has none.
     */
    internal var isVisionDisabled = false
    internal var isAudioDisabled = false

    // Set on each model load and cleared a few seconds later: a blank first reply is then the
    // engine warming up, and is generated once more.
    internal var firstGenerationSinceLoad = false
    internal var isRetryAfterContextReset = false
    /**
     * Consumed by sendMessage: when set, the next message goes out with empty history and the flag
     * is reset, so it affects one send only.
     */
    internal var dropHistoryOnce = false
    /**
     * The latest launched generation; clearAllChatsAndCreateNew cancels it.
     */
    internal var generationJob: Job? = null
    internal var lastSessionResetAt = 0L

    internal val ragServiceManager = RagServiceManager.getInstance(context)
    internal val _isReembedding = MutableStateFlow(false)
    val isReembedding: StateFlow<Boolean> = _isReembedding.asStateFlow()
    internal val _ragStatus = MutableStateFlow("")
    internal val _isRagReady = MutableStateFlow(false)
    internal val _isEmbeddingEnabled = MutableStateFlow(false)

    init {
        refreshAvailableModels()
        viewModelScope.launch {
            // join suspends until initialization ends, so the readiness check and the restore
            // below see the finished manager.
            ragServiceManager.initializeAsync().join()
            _isRagReady.value = ragServiceManager.isReady()
            restorePersistedGlobalMemoryAfterRagInit("chat opened")
            // Turning embedding on or off reloads the index; a new embedding model re-embeds.
            launch { themePreferences.embeddingEnabled.collect(RagEmbeddingCollector(this@ChatViewModel, Ref.BooleanRef().apply { element = true })) }
            // collect suspends until the flow ends, so the embedding-enabled collector above runs
            // in its own child coroutine to work alongside this one.
            themePreferences.selectedEmbeddingModel.collect(EmbeddingModelChangeCollector(this@ChatViewModel, Ref.ObjectRef()))
        }
    }

    /**
     * Fills the freshly loaded index with the stored chunks.
     */
    internal suspend fun restorePersistedGlobalMemoryAfterRagInit(reason: String) {
        // Emptied before the stored chunks are read, so a document embedded meanwhile isn't lost.
        ragServiceManager.clearGlobalDocuments()
        // The chunks come from the database; their count is logged with the reason given by the
        // caller.
        val chunks = LoadChunkListAction(PrivaTraDatabase.getDatabase(context)).run()
        ragServiceManager.restoreGlobalDocumentsFromChunks(chunks)
        Log.d("ChatViewModel", "Restored ${chunks.size} memory chunks ($reason)")
    }

    /**
     * coroutineScope hands the finisher a scope whose children must all end before this call
     * returns.
     */
    internal suspend fun onReembedFinished() = coroutineScope { ReembeddingFinisher(this@ChatViewModel)(this) }

    /**
     * With memory on, the stored text nearest to the message leads it, where the model reads it
     * as part of what the user wrote.
     */
    internal suspend fun withMemory(promptText: String, messageText: String): String {
        // Memory needs both the setting and a ready manager; EmbeddingTextReady then decides
        // whether the message text qualifies, and if not the prompt is returned unchanged.
        val memoryOn = themePreferences.memoryEnabled.first() && ragServiceManager.isReady()
        if (!EmbeddingTextReady()(memoryOn, messageText)) return promptText
        val found = withContext(Dispatchers.IO) { ragServiceManager.search(messageText) }
        // Example: found ["a", "b"] gives "[Memory: a | b]\n" followed by the prompt; no hits
        // leave the prompt as it was.
        return if (found.isEmpty()) promptText else "[Memory: ${found.joinToString(" | ")}]\n$promptText"
    }

    fun getTtsService(): TtsService = ttsService

    fun getCurrentModel(): LLMModel? = currentModel

    fun setGenerating(generating: Boolean) {
        _isGenerating.value = generating
    }

    fun refreshAvailableModels() {
        _availableModels.value = ModelCatalog.downloadedChatModels(context)
    }

    internal fun showError(message: String) {
        _error.value = message
    }

    fun clearError() {
        _error.value = null
    }

    fun selectModel(model: LLMModel) {
        viewModelScope.launch {
            currentModel = model
            // The config is applied before loading, so the backend, device and vision and audio
            // flags are in place when loadSwitchedModel runs.
            modelPreferences.getModelConfig(model.name).let { config ->
                isVisionDisabled = config?.disableVision ?: false
                isAudioDisabled = config?.disableAudio ?: false
                // A saved backend name that matches no Backend entry becomes null, as does a
                // missing config.
                _selectedBackend.value = config?.preferredBackend?.let { name -> LlmInference.Backend.entries.firstOrNull { it.name == name } }
                // An empty device id is stored as null.
                _selectedNpuDeviceId.value = config?.deviceId?.takeIf { it.isNotEmpty() }
            }
            // The finally block resets this even when loading throws.
            _isLoadingModel.value = true
            try {
                loadSwitchedModel(model)
                // Only set after a successful load; a failed load leaves the flag as it was.
                firstGenerationSinceLoad = true
                launchClearFirstGenerationGuard(this@ChatViewModel, model)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Failed to load ${model.name}", e)
                showError(context.getString(R.string.model_load_failed) + ": " + e.message)
            } finally {
                _isLoadingModel.value = false
            }
        }
    }

    fun unloadModel() {
        viewModelScope.launch {
            inferenceService.unloadModel()
            // The model is cleared only after the service has finished unloading.
            currentModel = null
        }
    }

    fun selectChat(chatId: String) {
        _currentChatId.value = chatId
    }

    /**
     * The new chat is stored with its first message, so an unused one never lists.
     */
    fun newChat() {
        _currentChatId.value = null
    }

    fun renameChat(chatId: String, title: String) {
        viewModelScope.launch { repository.renameChat(chatId, title) }
    }

    fun deleteChat(chatId: String) {
        // The selection is cleared first, so messages switches to empty before the chat is
        // deleted.
        if (_currentChatId.value == chatId) _currentChatId.value = null
        viewModelScope.launch { repository.deleteChat(chatId) }
    }

    fun clearAllChatsAndCreateNew() {
        // The id is taken before the selection is cleared, because the bounded session reset needs
        // it afterwards; with no chat open, that reset is skipped.
        val oldChatId = _currentChatId.value
        generationJob?.cancel()
        _currentChatId.value = null
        viewModelScope.launch {
            repository.deleteAllChats()
            if (oldChatId != null) ClearAllBoundedSessionReset(oldChatId, this@ChatViewModel)()
        }
    }

    fun saveCreator(existing: CreatorEntity?, name: String, personaPrompt: String) {
        // Editing keeps the creator's other fields through copy; with no existing creator, a new
        // one gets a random id and the current time.
        val creator = existing?.copy(name = name, personaPrompt = personaPrompt)
            ?: CreatorEntity(UUID.randomUUID().toString(), name, personaPrompt, System.currentTimeMillis())
        viewModelScope.launch { repository.saveCreator(creator) }
    }

    fun deleteCreator(creatorId: String) {
        viewModelScope.launch { repository.deleteCreator(creatorId) }
    }

    /**
     * Opens a new chat bound to the creator, whose persona then leads every prompt in it.
     */
    fun openCreatorChat(creatorId: String) {
        viewModelScope.launch {
            // A missing creator ends the call silently; otherwise the new chat is created with the
            // creator's name and id, and selected.
            val creator = repository.getCreator(creatorId) ?: return@launch
            _currentChatId.value = repository.createChat(creator.name, creator.id).id
        }
    }

    fun resetChatSession(chatId: String) {
        viewModelScope.launch { ResetChatSessionAction(chatId, this@ChatViewModel).run() }
    }

    fun sendMessage(context: Context, messageText: String, attachmentUri: Uri?, audioData: ByteArray?) {
        // Nothing is sent when there is no text, attachment or audio; with no model, an error is
        // shown instead.
        if (messageText.isBlank() && attachmentUri == null && audioData == null) return
        if (currentModel == null) {
            _error.value = context.getString(R.string.no_model_selected)
            return
        }
        // A new id is published at once when no chat is selected, so messages follows the new chat
        // from now on.
        val chatId = _currentChatId.value ?: UUID.randomUUID().toString().also { _currentChatId.value = it }
        // History is taken from messages.value at call time, one line per message via
        // toPromptLine; the message being sent isn't in it yet.
        val history = if (dropHistoryOnce) "" else messages.value.joinToString("\n") { SendMessageCoroutine.toPromptLine(it) }
        dropHistoryOnce = false
        val currentUserMessage = MessageEntity(UUID.randomUUID().toString(), chatId, messageText, true, System.currentTimeMillis())
        val coroutine = SendMessageCoroutine(
            this, currentUserMessage, Ref.ObjectRef(), chatId, history, Ref.ObjectRef(), Ref.ObjectRef(),
            context, UUID.randomUUID().toString(), messageText, attachmentUri, audioData, null
        )
        // The SendMessageCoroutine instance is passed as the coroutine body, so the cast here is
        // unchecked.
        @Suppress("UNCHECKED_CAST")
        generationJob = viewModelScope.launch(block = coroutine as suspend CoroutineScope.() -> Unit)
    }

    fun regenerateResponse(context: Context, messageId: String) {
        generationJob = viewModelScope.launch {
            // A missing message ends the job without changes.
            val chatMessages = repository.getMessage(messageId)?.let { repository.getMessagesForChat(it.chatId) } ?: return@launch
            val index = chatMessages.indexOfFirst { it.id == messageId }
            // The nearest user message before the reply is its prompt. Example: for [u1, a1, u2,
            // a2] and a2, index is 3, userIndex is 2, history holds u1 and a1, and u2 is the
            // prompt. With no user message before it, nothing changes.
            val userIndex = (index - 1 downTo 0).firstOrNull { chatMessages[it].isFromUser } ?: return@launch
            val history = chatMessages.subList(0, userIndex).joinToString("\n") { SendMessageCoroutine.toPromptLine(it) }
            _isLoading.value = true
            setGenerating(true)
            // The reply shows the "…" placeholder before the task generates into the same id.
            repository.updateMessageContent(messageId, "…")
            RegenerateResponseTask(
                history, Ref.ObjectRef<MessageEntity>().apply { element = chatMessages[userIndex] },
                chatMessages[index].chatId, this@ChatViewModel, emptyList<Bitmap>(), messageId, context
            ).execute()
        }
    }

    /**
     * Replaces the prompt's text and generates its reply again; without a reply yet, it is sent.
     */
    fun resendEditedPrompt(context: Context, messageId: String, newText: String) {
        if (newText.isBlank()) return
        viewModelScope.launch {
            val prompt = repository.getMessage(messageId) ?: return@launch
            repository.updateMessageContent(messageId, newText)
            // The reply is the first assistant message stamped after the prompt; with none, the
            // new text goes through sendMessage.
            val reply = repository.getMessagesForChat(prompt.chatId).firstOrNull { !it.isFromUser && it.timestamp > prompt.timestamp }
            if (reply != null) regenerateResponse(context, reply.id) else sendMessage(context, newText, null, null)
        }
    }

    fun editAssistantResponse(messageId: String, newText: String) {
        viewModelScope.launch { repository.updateMessageContent(messageId, newText) }
    }

    fun enableManualTtsForMessage(messageId: String, text: String) {
        // Marking the message as current lets the chunk collectors and finalizeMessage tell
        // whether it is the one being read.
        _currentTtsMessageId.value = messageId
        ttsService.setLanguage(LocaleHelper.getCurrentLocale(context))
        // Only the part of splitThinking's split that comes second is spoken, in the locale of the
        // current resources.
        ttsService.speak(splitThinking(text).second)
    }

    fun clearCurrentTtsMessage() {
        _currentTtsMessageId.value = null
    }

    /**
     * Stores the reply's token count and speed, and ends its streaming state.
     */
    internal suspend fun finalizeMessage(messageId: String, content: String, generationTimeMs: Long) {
        // Tokens here are whitespace-separated words. Example: "Hello  world\n!" counts 3; over
        // 1500 ms that is 3 * 1000.0 / 1500 = 2.0 per second. The 1000.0 keeps the division in
        // floating point.
        val tokens = content.split(Regex("\\s+")).count { it.isNotEmpty() }
        repository.getMessage(messageId)?.let {
            repository.updateMessage(it.copy(tokenCount = tokens, tokensPerSecond = tokens * 1000.0 / generationTimeMs))
        }
        // Streaming speech ends only when this reply is the one being read.
        if (_currentTtsMessageId.value == messageId) ttsService.finishStreaming()
        // Map minus builds a new map, so the flow emits and the reply stops showing as streaming.
        _streamingContents.value = _streamingContents.value - messageId
    }

    fun sanitizeModelOutput(text: String): String = ResponseCleaningService.sanitize(text)

    suspend fun chatContainsImages(chatId: String): Boolean = repository.chatContainsImages(chatId)

    /**
     * Puts the model's configured system prompt, and the persona of the chat's creator, in front
     * of the prompt.
     */
    suspend fun applyPerModelSystemPrompt(prompt: String, model: LLMModel?): String {
        // The persona comes from the currently selected chat, not from a chat passed in.
        val modelPrompt = model?.let { modelPreferences.getModelConfig(it.name)?.systemPrompt }
        val persona = _currentChatId.value?.let { repository.getChat(it) }?.creatorId?.let { repository.getCreator(it)?.personaPrompt }
        val system = listOfNotNull(modelPrompt, persona).filter { it.isNotBlank() }.joinToString("\n")
        // Blank parts are dropped. Example: "Be brief" and persona "Speak French" give "system: Be
        // brief\nSpeak French\n\n" followed by the prompt; with neither part, the prompt is
        // unchanged.
        return if (system.isEmpty()) prompt else "system: $system\n\n$prompt"
    }

    /**
     * A first reply after loading came back blank: it is generated once more into the same
     * placeholder, and finalized as any reply is if it is still blank.
     */
    internal suspend fun autoRegenerateAfterNoResponse(
        prompt: String, model: LLMModel, chatId: String, images: List<Bitmap>, audioData: ByteArray?,
        webSearchEnabled: Boolean, placeholderId: String, finish: suspend (String) -> Unit
    ) {
        // Cleared before generating, so a blank result of this retry isn't taken for a first reply
        // again.
        firstGenerationSinceLoad = false
        val autoReadoutEnabled = themePreferences.getAutoReadoutEnabled().first()
        val firstChunkAt = Ref.LongRef()
        val lastChunkAt = Ref.LongRef()
        val totalContent = Ref.ObjectRef<String>().apply { element = "" }
        inferenceService.generateResponseStreamWithSession(prompt, model, chatId, images, audioData, webSearchEnabled)
            .collect(
                AutoRegenerateChunkCollector(
                    firstChunkAt, lastChunkAt, totalContent, autoReadoutEnabled, this, placeholderId, Ref.LongRef(), STREAM_DB_INTERVAL_MS
                )
            )
        // A blank result goes to the caller's finish; otherwise the finalizer stores the trimmed
        // text and the timing.
        if (totalContent.element.isBlank()) {
            finish(totalContent.element)
        } else {
            AutoRegenerateFinalizer(this, placeholderId, totalContent, lastChunkAt, firstChunkAt)()
        }
    }

    override fun onCleared() {
        // Only speech is shut down here; the model is left loaded.
        ttsService.shutdown()
    }

    internal companion object {
        // Streamed text reaches the database at most this often; the screen follows every chunk.
        const val STREAM_DB_INTERVAL_MS = 500L
    }
}
