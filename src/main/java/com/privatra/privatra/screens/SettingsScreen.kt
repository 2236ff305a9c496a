/*
 * Shows the settings screen: theme, language, web search and read-aloud, memory and embedding,
 * saved memories and About. Preferences and database flows are collected with fixed starting
 * values, and every change is written through coroutines on a main-thread scope. Memory documents
 * can come from pasted text, a picked file or chosen chats. Turning memory on, or changing the
 * embedding model, can start a re-embed, which shows a blocking dialog until triggerReembed's
 * final step hides it. The chat list is collected here and passed into the chat import dialog.
 */
package com.privatra.privatra.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.data.ChatEntity
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.data.ThemeMode
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.utils.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's settings, its memory of the user's documents, and About.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onNavigateBack: () -> Unit, chatOpen: Boolean = false) {
    val context = LocalContext.current
    // The memory actions end with toasts and state changes after storage work; they resume on the
    // main thread, as toasts need.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Handed to the paste and upload saves, which take the keyboard controller.
    val keyboardController = LocalSoftwareKeyboardController.current
    // The preferences and database handles are made once per composition, not on each
    // recomposition.
    val preferences = remember { ThemePreferences(context) }
    val db = remember { PrivaTraDatabase.getDatabase(context) }
    // Until each flow first emits, the starting values shown here apply: system theme, no
    // language, toggles off and no stars. A switch can therefore briefly show off even though it
    // is on.
    val themeMode by preferences.themeMode.collectAsState(ThemeMode.SYSTEM)
    val language by preferences.getAppLanguage().collectAsState(null)
    val webSearch by preferences.webSearchEnabled.collectAsState(false)
    val autoReadout by preferences.getAutoReadoutEnabled().collectAsState(false)
    val memoryEnabled by preferences.memoryEnabled.collectAsState(false)
    val embeddingEnabled by preferences.embeddingEnabled.collectAsState(false)
    val embeddingModel by preferences.selectedEmbeddingModel.collectAsState(null)
    val stars by preferences.githubStars.collectAsState(null)
    // The flow is remembered, so the same one stays collected; a new flow on every recomposition
    // would restart the query.
    val memories by remember { db.memoryDao().getAllMemory() }.collectAsState(emptyList())
    // Read here, in the screen's own composition, and handed to the import dialog: a list that
    // lands while the dialog window is first composed still shows then.
    val chats by remember { db.chatDao().getAllChats() }.collectAsState(emptyList())
    // True while the re-embed dialog should block the screen.
    val showReembedDialogGlobal = remember { mutableStateOf(false) }
    val pasteText = remember { mutableStateOf(TextFieldValue("")) }
    // The picked document's info, shown with its own save button while the preview flag is set.
    val pickedFileInfo = remember { mutableStateOf<FileUtils.FileInfo?>(null) }
    val showPickedFilePreview = remember { mutableStateOf(false) }
    val showChatImportDialog = remember { mutableStateOf(false) }
    // GetContent returns null on cancel, and then nothing happens.
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { handlePickedDocument(context, uri, pickedFileInfo, showPickedFilePreview) }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) { migrateMemoryUploadSources(context) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) } }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp)) {
            item {
                Section(R.string.theme)
                Row {
                    // The chip whose mode equals the collected theme is shown as selected.
                    listOf(ThemeMode.LIGHT to R.string.theme_light, ThemeMode.DARK to R.string.theme_dark, ThemeMode.SYSTEM to R.string.theme_system).forEach { (mode, label) ->
                        FilterChip(themeMode == mode, { scope.launch { preferences.setThemeMode(mode) } }, { Text(stringResource(label)) }, Modifier.padding(end = 8.dp))
                    }
                }
                Section(R.string.language)
                // A null code stands for the system default.
                LanguagePicker(language) { code ->
                    scope.launch {
                        // The language is saved before the activity is recreated, so the new
                        // activity reads the new choice.
                        preferences.setAppLanguage(code)
                        // Resources are loaded in the language when the activity starts.
                        (context as? Activity)?.recreate()
                    }
                }
                // The new value comes from the collected state at the time of the click.
                ToggleRow(R.string.web_search, webSearch) { scope.launch { preferences.setWebSearchEnabled(invertFlag(webSearch)) } }
                ToggleRow(R.string.auto_readout, autoReadout) { scope.launch { preferences.setAutoReadoutEnabled(invertFlag(autoReadout)) } }

                Section(R.string.memory)
                ToggleRow(R.string.memory, memoryEnabled) {
                    scope.launch {
                        // The value is computed once and used both for saving and for the check.
                        val enable = invertFlag(memoryEnabled)
                        preferences.setMemoryEnabled(enable)
                        // The re-embed check only runs when memory is turned on, and only after
                        // the setting has been written.
                        if (enable) checkReembedOnMemoryEnable(context, showReembedDialogGlobal)
                    }
                }
                ToggleRow(R.string.embedding_enabled, embeddingEnabled) { scope.launch { preferences.setEmbeddingEnabled(invertFlag(embeddingEnabled)) } }
                // The model picker only appears while embedding is on.
                if (embeddingEnabled) EmbeddingModelPicker(context, embeddingModel) {
                    scope.launch {
                        preferences.setSelectedEmbeddingModel(it)
                        // An open chat re-embeds on its own when the model changes.
                        if (memoryEnabled && !chatOpen) checkReembedOnMemoryEnable(context, showReembedDialogGlobal)
                    }
                }
                OutlinedTextField(
                    value = pasteText.value,
                    onValueChange = { pasteText.value = it },
                    placeholder = { Text(stringResource(R.string.paste_memory_placeholder)) },
                    modifier = Modifier.fillMaxWidth()
                )
                Row {
                    // Saving is only enabled when the pasted text isn't blank.
                    TextButton(onClick = { scope.launch { pasteMemory(context, keyboardController, pasteText) } }, enabled = pasteText.value.text.isNotBlank()) {
                        Text(stringResource(R.string.save_to_memory))
                    }
                    TextButton(onClick = { openDocumentPicker(documentPicker) }) { Text(stringResource(R.string.upload_file)) }
                    TextButton(onClick = { showChatImportDialog.value = true }) { Text(stringResource(R.string.import_chat_history)) }
                }
                // The preview needs both the flag and the file info; if either is missing, nothing
                // is shown.
                if (showPickedFilePreview.value) {
                    pickedFileInfo.value?.let { info ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(info.name, Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { uploadPickedFile(context, keyboardController, pickedFileInfo, showPickedFilePreview) } }) {
                                Text(stringResource(R.string.save_to_memory))
                            }
                        }
                    }
                }
                // The heading always shows; the empty note appears only when there are no
                // memories.
                Section(R.string.saved_memories)
                if (memories.isEmpty()) Text(stringResource(R.string.no_memories), style = MaterialTheme.typography.bodySmall)
            }
            // The row builder is made from the current list, so the index passed in below points
            // into this same list.
            val memoryRow = SettingsMemoryItem(memories, scope, context)
            // Rows are keyed by memory id, so ids must be unique in the list, or LazyColumn
            // throws.
            items(memories.size, key = ItemKeyLookup({ it.id }, memories), contentType = ItemContentTypeLookup(NullContentType, memories)) { index ->
                memoryRow(this, index)
            }
            item {
                if (memories.isNotEmpty()) {
                    // Clear all is hidden when there are no memories. The clear action runs inside
                    // the launched coroutine, with that coroutine as its scope.
                    OutlinedButton(onClick = { scope.launch { ClearMemoriesLambda(context)(this) } }) { Text(stringResource(R.string.clear_all)) }
                }
                Section(R.string.about)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With a count, the line reads "★ 42"; before any count is known, it shows
                    // "—".
                    Text(stringResource(R.string.github_repository) + ": " + (stars?.let { "★ $it" } ?: "—"), Modifier.weight(1f))
                    // A failed refresh is caught by runCatching and dropped, so the last count
                    // stays on screen.
                    IconButton(onClick = { scope.launch { runCatching { refreshGithubStars(preferences) } } }) {
                        Icon(Icons.Default.Refresh, stringResource(R.string.content_description_refresh))
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold, so they appear over the whole screen.
    if (showChatImportDialog.value) ChatImportDialog(context, chats, scope, showChatImportDialog)
    if (showReembedDialogGlobal.value) {
        // The dismiss request does nothing and there are no buttons, so the user can't close this;
        // only setting the flag back to false hides it.
        AlertDialog(
            onDismissRequest = {},
            text = { Text(stringResource(R.string.reembedding_memory_in_progress)) },
            confirmButton = {}
        )
    }
}

/**
 * Re-embeds every memory document, then hides the dialog and says so.
 */
internal suspend fun triggerReembed(context: Context, db: PrivaTraDatabase, showReembedDialogGlobal: MutableState<Boolean>) {
    // Runs on the caller's context, and the done step only starts after it returns.
    reembedAfterMemoryEnable(context, db, showReembedDialogGlobal)
    // The done step runs on the main thread.
    withContext(Dispatchers.Main) { reembedDone(context, showReembedDialogGlobal) }
}

/**
 * Returns a suspend block for the caller to launch; nothing is saved until that block runs, and it
 * saves with the block's own scope.
 */
internal fun updateMemoryContent(
    context: Context,
    mem: MemoryDocument,
    updatedContent: String,
    showEditDialog: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = { SaveMemoryLambda(context, mem, updatedContent, showEditDialog)(this) }

@Composable
internal fun EditMemoryDialog(document: MemoryDocument, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Filled from the document once. remember has no key, so if the document changes while the
    // dialog is open, the text is not reset.
    var text by remember { mutableStateOf(document.content) }
    // Save is disabled for blank text. It only calls onSave and doesn't close the dialog; closing
    // is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.edit_memory)) },
        text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth()) },
        confirmButton = { TextButton(onClick = { onSave(text) }, enabled = text.isNotBlank()) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
private fun ChatImportDialog(context: Context, chats: List<ChatEntity>, scope: CoroutineScope, showChatImportDialog: MutableState<Boolean>) {
    // The selection is empty each time the dialog enters composition.
    val selected = remember { mutableStateListOf<ChatEntity>() }
    AlertDialog(
        onDismissRequest = { showChatImportDialog.value = false },
        title = { Text(stringResource(R.string.select_chats_to_import)) },
        text = {
            Column {
                chats.forEach { chat ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { if (!selected.remove(chat)) selected += chat }) {
                        // The checkbox sets the chat from the checked value it is given, so it
                        // matches the row's toggle.
                        Checkbox(chat in selected, { checked -> if (checked) selected += chat else selected -= chat })
                        Text(chat.title)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { importChatsToMemory(context, selected.toList(), showChatImportDialog) } }, enabled = selected.isNotEmpty()) {
                Text(stringResource(R.string.import_selected_chats))
            }
        },
        dismissButton = { TextButton(onClick = { showChatImportDialog.value = false }) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
private fun Section(title: Int) {
    // A section heading with extra space above and a little below.
    Text(stringResource(title), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

@Composable
private fun ToggleRow(label: Int, checked: Boolean, onToggle: () -> Unit) {
    // The row and the switch both call onToggle; the switch's own new value is ignored, and the
    // caller works out the new state.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}

@Composable
private fun LanguagePicker(current: String?, onPick: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // A code with no matching language, or a null code, shows the system-default label.
    val name = supportedLanguages.firstOrNull { it.code == current }?.nameResId ?: R.string.system_default_language
    Box {
        OutlinedButton(onClick = { open = true }) { Text(stringResource(name)) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // System default comes first in the menu and passes null.
            DropdownMenuItem(text = { Text(stringResource(R.string.system_default_language)) }, onClick = { open = false; onPick(null) })
            supportedLanguages.forEach { language ->
                DropdownMenuItem(text = { Text(stringResource(language.nameResId)) }, onClick = { open = false; onPick(language.code) })
            }
        }
    }
}

@Composable
private fun EmbeddingModelPicker(context: Context, current: String?, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The list is read once per composition, so a model downloaded while the screen is open won't
    // show until the screen is composed again.
    val models = remember { ModelCatalog.downloadedEmbeddingModels(context) }
    Box {
        // The button shows the chosen model's name, or a prompt when none is chosen.
        OutlinedButton(onClick = { open = true }) { Text(current ?: stringResource(R.string.select_embedding_model)) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // When no embedding model is downloaded, a disabled item says so instead of showing an
            // empty menu.
            if (models.isEmpty()) DropdownMenuItem(text = { Text(stringResource(R.string.no_models_downloaded)) }, onClick = { open = false }, enabled = false)
            models.forEach { model -> DropdownMenuItem(text = { Text(model.name) }, onClick = { open = false; onPick(model.name) }) }
        }
    }
}
