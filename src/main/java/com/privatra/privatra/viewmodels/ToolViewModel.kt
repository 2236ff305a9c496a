package com.privatra.privatra.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.inference.InferenceService
import com.privatra.privatra.inference.THINK_END
import com.privatra.privatra.inference.THINK_START
import com.privatra.privatra.screens.Language
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * What the tool screens share: the model picked for the tool, one task at a time through it in
 * the tool's own session, the task's answer as it streams, cancel and unload.
 */
abstract class ToolViewModel(
    protected val context: Context,
    private val inferenceService: InferenceService
) : ViewModel() {
    private val _model = MutableStateFlow<LLMModel?>(null)
    val model: StateFlow<LLMModel?> = _model.asStateFlow()
    val availableModels: List<LLMModel> get() = ModelCatalog.downloadedChatModels(context)
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    protected val _result = MutableStateFlow("")
    val result: StateFlow<String> = _result.asStateFlow()
    private var job: Job? = null

    fun selectModel(model: LLMModel) {
        _model.value = model
    }

    fun cancel() {
        job?.cancel()
    }

    fun unloadModel() {
        cancel()
        viewModelScope.launch { inferenceService.unloadModel() }
        _model.value = null
    }

    /**
     * Runs a task unless one is running or no model is picked; an error becomes the result.
     */
    protected fun launchTask(task: suspend (LLMModel) -> Unit) {
        val model = _model.value ?: return
        if (_isProcessing.value) return
        _isProcessing.value = true
        _result.value = ""
        job = viewModelScope.launch {
            try {
                inferenceService.loadModel(model, null, null)
                task(model)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _result.value = e.message ?: e.javaClass.simpleName
            }
        }
        // Also when the task is cancelled before it starts.
        job?.invokeOnCompletion { _isProcessing.value = false }
    }

    /**
     * One prompt (with any audio) in a fresh session; the answer, without the model's thinking,
     * streams into [into] and is returned.
     */
    protected suspend fun generate(model: LLMModel, prompt: String, audio: ByteArray? = null, into: MutableStateFlow<String> = _result): String {
        val sessionId = javaClass.simpleName
        inferenceService.resetChatSession(sessionId)
        var raw = ""
        inferenceService.generateResponseStreamWithSession(prompt, model, sessionId, emptyList(), audio, false).collect {
            raw += it
            into.value = answerOf(raw)
        }
        return into.value
    }

    companion object {
        fun answerOf(raw: String): String =
            ResponseCleaningService.sanitize(raw).substringAfterLast(THINK_END).substringBefore(THINK_START).trim()

        fun prompt(system: String, user: String) = "system: $system\n\nuser: $user\nassistant:"

        fun transcriptionPrompt(language: Language?): String =
            prompt("Write down the speech in the audio word for word" + (language?.let { ", in " + TranslatorViewModel.englishName(it) } ?: "") + ", and nothing else.", "Transcribe this audio.")
    }
}
