/*
 * Keeps the editor's chat sessions in a JSON file, loaded once into savedSessions. The active
 * session's messages are published to _messages as a copy after each change, and persist rewrites
 * both the file and the summary list. send and editAndResendPrompt shape the message list and then
 * call generate. generate appends an empty assistant message, passes a reply holder to the
 * collector classes, and moves the first fenced code block it finds into code, asking once more if
 * there is none. The opened folder is browsed through DocumentFile, file text moves through the
 * content resolver on IO, and _currentFileUri names the file that saveFile writes.
 */
package com.privatra.privatra.viewmodels

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.inference.InferenceService
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class VibeChatSessionSummary(val id: String, val title: String)

/**
 * The code editor and its AI chat: sessions of messages (kept in a file), the code being
 * edited, and the files of an opened folder.
 */
class VibeCoderViewModel(
    private val context: Context,
    private val inferenceService: InferenceService
) : ViewModel() {
    /**
     * Mutable, since the title is set from the first prompt and the message list is changed in
     * place; Gson fills these fields when reading the file.
     */
    private class Session(val id: String, var title: String, val messages: MutableList<VibeChatMessage>)

    private val store = File(context.filesDir, "vibe_coder_sessions.json")
    /**
     * A missing or unreadable file gives an empty list, and init then creates a first chat.
     */
    private val savedSessions: MutableList<Session> =
        runCatching { Gson().fromJson(store.readText(), Array<Session>::class.java).toMutableList() }.getOrDefault(mutableListOf())

    private val _sessions = MutableStateFlow(emptyList<VibeChatSessionSummary>())
    val sessions: StateFlow<List<VibeChatSessionSummary>> = _sessions.asStateFlow()
    private val _activeChatSessionId = MutableStateFlow<String?>(null)
    val activeChatSessionId: StateFlow<String?> = _activeChatSessionId.asStateFlow()
    private val _messages = MutableStateFlow(emptyList<VibeChatMessage>())
    val messages: StateFlow<List<VibeChatMessage>> = _messages.asStateFlow()
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    val code = MutableStateFlow("")
    val language = MutableStateFlow(ProgrammingLanguage.WEB)
    private val _model = MutableStateFlow<LLMModel?>(null)
    val model: StateFlow<LLMModel?> = _model.asStateFlow()
    val availableModels: List<LLMModel> get() = ModelCatalog.downloadedChatModels(context)

    /**
     * Null until openFolder runs; until then the file methods do nothing.
     */
    private var folder: DocumentFile? = null
    private val _folderFiles = MutableStateFlow(emptyList<Pair<String, String>>())
    val folderFiles: StateFlow<List<Pair<String, String>>> = _folderFiles.asStateFlow()
    private val _currentFileUri = MutableStateFlow("")
    val currentFileUri: StateFlow<String> = _currentFileUri.asStateFlow()

    init {
        // Either path calls persist, so construction always leaves an active session and writes
        // the file.
        savedSessions.firstOrNull()?.let { selectChat(it.id) } ?: newChat()
    }

    fun selectModel(model: LLMModel) {
        _model.value = model
    }

    fun unloadModel() {
        viewModelScope.launch { inferenceService.unloadModel() }
        _model.value = null
    }

    fun newChat() {
        // Numbered by count: with two saved sessions the new one is "Chat 3", and after deletions
        // a number can repeat.
        val session = Session(UUID.randomUUID().toString(), "Chat ${savedSessions.size + 1}", mutableListOf())
        savedSessions += session
        selectChat(session.id)
    }

    fun selectChat(id: String) {
        _activeChatSessionId.value = id
        // A copy is published, so later in-place changes to the session do not alter the emitted
        // list; an unknown id shows no messages.
        _messages.value = savedSessions.firstOrNull { it.id == id }?.messages?.toList().orEmpty()
        persist()
    }

    fun deleteChat(id: String) {
        savedSessions.removeAll { it.id == id }
        // Deleting the active chat opens the first remaining one or a new one, and both of those
        // persist; any other delete persists here.
        if (_activeChatSessionId.value == id) savedSessions.firstOrNull()?.let { selectChat(it.id) } ?: newChat() else persist()
    }

    fun clearChat() {
        // Cleared in place, because the session object is what persist writes to the file.
        active()?.messages?.clear()
        _messages.value = emptyList()
        persist()
    }

    /**
     * Asks for code; the reply streams into an assistant message and its code goes into the
     * editor. A reply without code is asked for once more, plainly.
     */
    fun send(prompt: String) {
        val session = active() ?: return
        if (prompt.isBlank() || _isProcessing.value) return
        // The first prompt names the chat, cut to 24 characters.
        if (session.messages.isEmpty()) session.title = prompt.take(24)
        session.messages += VibeChatMessage(role = "user", text = prompt)
        generate(session, prompt)
    }

    /**
     * Replaces a prompt's text and drops what followed it, then asks again.
     */
    fun editAndResendPrompt(id: String, text: String) {
        val session = active() ?: return
        val index = session.messages.indexOfFirst { it.id == id }
        if (index < 0 || text.isBlank() || _isProcessing.value) return
        // Removes from the end until the edited prompt is last: with 5 messages and index 1,
        // indices 4, 3 and 2 go.
        while (session.messages.size > index + 1) session.messages.removeAt(session.messages.lastIndex)
        session.messages[index] = session.messages[index].copy(text = text)
        generate(session, text)
    }

    /**
     * Relies on generate having appended the assistant message, so the last entry is the one being
     * streamed into.
     */
    internal fun updateStreamingAssistant(text: String) {
        val session = active() ?: return
        session.messages[session.messages.lastIndex] = session.messages.last().copy(text = text)
        _messages.value = session.messages.toList()
    }

    private fun generate(session: Session, prompt: String) {
        // Without a model nothing runs and isProcessing stays false.
        val model = _model.value ?: return
        _isProcessing.value = true
        session.messages += VibeChatMessage(role = "assistant", text = "")
        _messages.value = session.messages.toList()
        viewModelScope.launch {
            try {
                inferenceService.loadModel(model, null, null)
                // A holder object, so the collector and this coroutine share one string that is
                // read after collecting ends.
                val reply = Ref.ObjectRef<String>().apply { element = "" }
                inferenceService.generateResponseStreamWithSession(codePrompt(prompt), model, session.id, emptyList(), null, false)
                    .collect(VibeCoderStreamCollector(reply, this@VibeCoderViewModel))
                var found = extractCode(reply.element)
                if (found == null) {
                    val retry = Ref.ObjectRef<String>().apply { element = "" }
                    // The retry runs in the same session id as the first reply.
                    inferenceService.generateResponseStreamWithSession(
                        codePrompt("Reply with only the code, in one ``` block, for: $prompt"), model, session.id, emptyList(), null, false
                    ).collect(VibeCoderRetryCollector(retry, this@VibeCoderViewModel))
                    found = extractCode(retry.element)
                }
                // The editor keeps its text when neither reply has a code block.
                found?.let { code.value = it }
            } catch (e: Exception) {
                // The error text replaces the assistant message being streamed.
                updateStreamingAssistant(e.message ?: e.javaClass.simpleName)
            } finally {
                // The flag is cleared and the sessions saved on success and on failure.
                _isProcessing.value = false
                persist()
            }
        }
    }

    private fun codePrompt(prompt: String): String {
        // The editor's code is sent along so the model edits it; a blank editor adds nothing, and
        // the block is placed before the user line.
        val current = code.value.takeIf { it.isNotBlank() }?.let { "Current code:\n```\n$it\n```\n\n" }.orEmpty()
        return "system: You write ${language.value.name.lowercase()} code and answer with a ``` code block.\n\n${current}user: $prompt\nassistant:"
    }

    /**
     * Opens a folder the user picked (a document tree, or a plain folder) and lists its files.
     */
    fun openFolder(treeUri: Uri) {
        // A file URI becomes a plain-file DocumentFile; checkNotNull throws if the URI has no
        // path. Any other URI is treated as a document tree.
        folder = if (treeUri.scheme == "file") DocumentFile.fromFile(File(checkNotNull(treeUri.path))) else DocumentFile.fromTreeUri(context, treeUri)
        refreshFiles()
    }

    fun selectFolderFile(uri: String) {
        viewModelScope.launch {
            code.value = withContext(Dispatchers.IO) {
                // A stream that cannot be opened gives empty text.
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.bufferedReader().readText() }.orEmpty()
            }
            // Set only after the text has loaded.
            _currentFileUri.value = uri
        }
    }

    fun createFile(name: String) {
        // A type that fits the name's extension; where one is still added, the name is put back.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "")) ?: "application/octet-stream"
        // Returns quietly when no folder is open or the file could not be created.
        val file = folder?.createFile(type, name)?.apply { if (this.name != name) renameTo(name) } ?: return
        refreshFiles()
        selectFolderFile(file.uri.toString())
    }

    fun deleteFolderFile(uri: String, name: String) {
        // The URI must match as well as the name, so a different file with the same name is left
        // alone.
        folder?.findFile(name)?.takeIf { it.uri.toString() == uri }?.delete()
        if (_currentFileUri.value == uri) _currentFileUri.value = ""
        refreshFiles()
    }

    fun saveFile() {
        // Nothing is saved while no file is selected.
        val uri = _currentFileUri.value.takeIf { it.isNotEmpty() } ?: return
        // The text is captured before launching, so edits typed during the write are not part of
        // it.
        val text = code.value
        viewModelScope.launch(Dispatchers.IO) {
            // Mode "wt" truncates first, so shorter text leaves no tail of the old content.
            context.contentResolver.openOutputStream(Uri.parse(uri), "wt")?.use { it.write(text.toByteArray()) }
        }
    }

    /**
     * Puts the selected file's saved text back in the editor.
     */
    fun discardChanges() {
        _currentFileUri.value.takeIf { it.isNotEmpty() }?.let(::selectFolderFile)
    }

    private fun refreshFiles() {
        // Files only, not subfolders, as (uri, name) pairs sorted by name; a missing name becomes
        // "".
        _folderFiles.value = folder?.listFiles().orEmpty().filter { it.isFile }.map { it.uri.toString() to (it.name ?: "") }.sortedBy { it.second }
    }

    private fun active(): Session? = savedSessions.firstOrNull { it.id == _activeChatSessionId.value }

    private fun persist() {
        _sessions.value = savedSessions.map { VibeChatSessionSummary(it.id, it.title) }
        // The whole session list is written on the calling thread each time.
        store.writeText(Gson().toJson(savedSessions))
    }

    companion object {
        /**
         * Matches lazily up to the first closing fence after an optional tag; "```kotlin\nval x =
         * 1\n```" captures "val x = 1".
         */
        private val FENCE = Regex("```[\\w+#-]*\\s*(.+?)```", RegexOption.DOT_MATCHES_ALL)

        /**
         * The first fenced block's code, without its language tag; null when the reply has none.
         */
        fun extractCode(reply: String): String? = FENCE.find(reply)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
