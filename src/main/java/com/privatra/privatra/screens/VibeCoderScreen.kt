/*
 * Lays out a two-pane coding screen: an editor column with folder, file and language controls, and
 * an optional chat column beside it. Values come from the view model's flows through
 * collectAsState, so each emission recomposes the screen; edits go back by writing the view
 * model's code and language values or by calling its methods. Remembered local flags open the
 * language menu, the settings sheet and the create and delete dialogs, which are drawn after the
 * Scaffold. The chat column's share of the row is a ratio kept in state, and the row's pixel width
 * is recorded beside it; both go to the drag handle's pointer handler.
 */
package com.privatra.privatra.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.components.FeatureModelSettingsSheet
import com.privatra.privatra.viewmodels.ProgrammingLanguage
import com.privatra.privatra.viewmodels.VibeChatMessage
import com.privatra.privatra.viewmodels.VibeCoderViewModel

/**
 * A code editor beside a chat with the model, which writes the code into it; the code can be
 * kept in a folder's files and previewed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VibeCoderScreen(viewModel: VibeCoderViewModel, onNavigateBack: () -> Unit, onPreview: () -> Unit) {
    val context = LocalContext.current
    // Titles, icons and button contents for the slots below come from this holder rather than
    // being written inline.
    val lambdas = ComposableSingletonsVibeCoderScreen
    val messages by viewModel.messages.collectAsState()
    val sessions by viewModel.sessions.collectAsState()
    val activeSessionId by viewModel.activeChatSessionId.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val code by viewModel.code.collectAsState()
    val files by viewModel.folderFiles.collectAsState()
    val currentFileUri by viewModel.currentFileUri.collectAsState()
    val model by viewModel.model.collectAsState()
    val language by viewModel.language.collectAsState()
    var choosingLanguage by remember { mutableStateOf(false) }
    var showChat by remember { mutableStateOf(true) }
    var showSettings by remember { mutableStateOf(false) }
    var creatingFile by remember { mutableStateOf(false) }
    // Id of the chat session awaiting delete confirmation; a non-null value shows the dialog
    // further down.
    var chatToDelete by remember { mutableStateOf<String?>(null) }
    // Uri and display name of the file awaiting delete confirmation; a non-null value shows its
    // dialog.
    var fileToDelete by remember { mutableStateOf<Pair<String, String>?>(null) }
    var prompt by remember { mutableStateOf("") }
    // Kept as State objects, not delegated vars, because the bubble helper reads and writes them.
    // They are held at screen level, outside the LazyColumn items, so a draft is not lost when its
    // bubble scrolls out of composition.
    val editingPromptId = remember { mutableStateOf<String?>(null) }
    val editingPromptText = remember { mutableStateOf("") }
    // The chat column starts at 40% of the split width, and the editor gets the other 60% through
    // the weights below.
    val chatPaneRatio = remember { mutableFloatStateOf(0.4f) }
    // Starts at 1 and is coerced to at least 1 on every resize, so it is never zero, even before
    // the first layout.
    val wideRowWidthPx = remember { mutableIntStateOf(1) }
    // The tree picker hands back null when it is cancelled, and then no folder is opened.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let(viewModel::openFolder) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = lambdas.titleText,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = lambdas.backIcon) },
                actions = {
                    IconButton(onClick = { showSettings = true }, content = lambdas.settingsIcon)
                    IconButton(onClick = { showChat = !showChat }, content = if (showChat) lambdas.hideChatIcon else lambdas.showChatIcon)
                }
            )
        }
    ) { padding ->
        Row(Modifier.padding(padding).fillMaxSize().onSizeChanged { wideRowWidthPx.value = it.width.coerceAtLeast(1) }) {
            // With chat shown the weights are 1 - ratio and ratio, e.g. 0.6 and 0.4; the 8 dp
            // handle is fixed, so the weights share only what is left. With chat hidden, the
            // editor takes the whole row.
            Column(Modifier.weight(if (showChat) 1f - chatPaneRatio.floatValue else 1f).fillMaxHeight().padding(horizontal = 8.dp)) {
                // The toolbar scrolls sideways so its buttons stay reachable when the editor pane
                // is narrow.
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { folderPicker.launch(null) }, content = lambdas.openFolderIcon)
                    // Creating a file needs a folder listing or an open file; before either exists
                    // the button is disabled.
                    IconButton(onClick = { creatingFile = true }, enabled = files.isNotEmpty() || currentFileUri.isNotEmpty(), content = lambdas.newFileIcon)
                    // An empty currentFileUri means no file is open, so save, and discard further
                    // down, are disabled.
                    IconButton(onClick = viewModel::saveFile, enabled = currentFileUri.isNotEmpty(), content = lambdas.saveFileIcon)
                    IconButton(onClick = { copyCode(context, code) }, content = lambdas.copyCodeIcon)
                    // The language that the model is asked to write; only web code previews.
                    Box {
                        TextButton(onClick = { choosingLanguage = true }) { Text(language.name) }
                        DropdownMenu(expanded = choosingLanguage, onDismissRequest = { choosingLanguage = false }) {
                            ProgrammingLanguage.entries.forEach { entry ->
                                DropdownMenuItem(text = { Text(entry.name) }, onClick = {
                                    viewModel.language.value = entry
                                    choosingLanguage = false
                                })
                            }
                        }
                    }
                }
                // Shown under the same condition that disables new-file, so a first-time user has
                // a visible way in.
                if (files.isEmpty() && currentFileUri.isEmpty()) {
                    OutlinedButton(onClick = { folderPicker.launch(null) }, content = lambdas.openFolderButtonContent)
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Items are keyed by each entry's first value, so rows keep their identity
                    // when files are added or removed. Deleting only records the uri and name,
                    // which opens the confirmation dialog instead of deleting at once.
                    items(files.size, key = ChatPaneKeyLookup({ it.first }, files), contentType = ItemsContentTypeLambda(ItemsDefaultContentType, files)) { index ->
                        EditorPaneItemContent(files, index, currentFileUri, viewModel::selectFolderFile) { uri, name -> fileToDelete = uri to name }
                    }
                }
                // Every keystroke writes the view model's code flow, which comes back as this
                // field's value; weight(1f) gives the field the column's leftover height.
                OutlinedTextField(
                    value = code,
                    onValueChange = { viewModel.code.value = it },
                    label = { Text(stringResource(R.string.vibe_coder_code_editor)) },
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )
                Row {
                    Button(onClick = onPreview, content = lambdas.previewButtonContent)
                    TextButton(onClick = viewModel::discardChanges, enabled = currentFileUri.isNotEmpty(), content = lambdas.discardButtonContent)
                }
            }
            // Hiding the chat removes both the handle and the chat column, which leaves the
            // editor's weight of 1 alone in the row.
            if (showChat) {
                // The handle between the panes resizes them; the chat pane is on its right.
                Box(
                    Modifier.width(8.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant)
                        .pointerInput(Unit) { handleChatPaneDrag(wideRowWidthPx, chatPaneRatio) }
                )
                Column(Modifier.weight(chatPaneRatio.floatValue).fillMaxHeight()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = viewModel::newChat, content = lambdas.newChatIcon)
                        IconButton(onClick = viewModel::clearChat, content = lambdas.clearChatIcon)
                    }
                    // Built once per composition and called for each index; a chip's delete sets
                    // chatToDelete, so removal waits for the dialog.
                    val sessionChip = ChatPaneSessionItem(sessions, activeSessionId, viewModel::selectChat) { chatToDelete = it }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(sessions.size, key = ChatPaneKeyLookup({ it.id }, sessions), contentType = ChatPaneItemsContentType(ChatPaneItemsDefaultContentType, sessions)) { index ->
                            sessionChip(this, index)
                        }
                    }
                    // Gets the screen-level draft state from above, separate from the draft
                    // PromptEditor keeps for itself.
                    val bubble = ChatPaneMessageItem(messages, editingPromptText, editingPromptId, isProcessing, viewModel::editAndResendPrompt)
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(messages.size, key = ChatPaneKeyLookup({ it.id }, messages), contentType = ChatPaneItemsContentType(ChatPaneItemsDefaultContentType, messages)) { index ->
                            bubble(this, index)
                        }
                    }
                    // The newest message with role "user"; null before any prompt is sent, and
                    // then PromptEditor draws nothing.
                    PromptEditor(messages.lastOrNull { it.role == "user" }, isProcessing, viewModel::editAndResendPrompt)
                    OutlinedTextField(
                        value = prompt,
                        onValueChange = { prompt = it },
                        placeholder = { Text(stringResource(if (model == null) R.string.vibe_coder_no_model else R.string.vibe_coder_prompt_hint)) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The lambda passes prompt to send before clearing it, so the view model gets
                    // the text and the field empties. Sending needs a model, a non-blank prompt
                    // and no generation in progress.
                    Button(onClick = {
                        viewModel.send(prompt)
                        prompt = ""
                    }, enabled = model != null && prompt.isNotBlank() && !isProcessing) {
                        Text(stringResource(if (isProcessing) R.string.vibe_coder_generating else R.string.vibe_coder_generate))
                    }
                }
            }
        }
    }

    if (showSettings) {
        // The same selectModel handler is passed for two callbacks.
        FeatureModelSettingsSheet(model, viewModel.availableModels, viewModel::selectModel, viewModel::selectModel, viewModel::unloadModel) { showSettings = false }
    }
    if (creatingFile) {
        // Remembered inside the if, so the name leaves composition when the dialog closes and
        // starts empty each time it reopens.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { creatingFile = false },
            title = lambdas.createFileTitle,
            text = { OutlinedTextField(name, { name = it }, label = lambdas.fileNameLabel, placeholder = lambdas.fileNamePlaceholder, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.createFile(name.trim())
                    creatingFile = false
                }, enabled = name.isNotBlank(), content = lambdas.createButtonContent)
            },
            dismissButton = { TextButton(onClick = { creatingFile = false }, content = lambdas.createFileCancelButtonContent) }
        )
    }
    // Confirm deletes and then clears the id; dismiss and cancel only clear it, which closes the
    // dialog.
    chatToDelete?.let { id ->
        AlertDialog(
            onDismissRequest = { chatToDelete = null },
            title = lambdas.deleteChatTitle,
            text = lambdas.deleteChatMessage,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteChat(id)
                    chatToDelete = null
                }, content = lambdas.deleteChatButtonContent)
            },
            dismissButton = { TextButton(onClick = { chatToDelete = null }, content = lambdas.deleteChatCancelButtonContent) }
        )
    }
    // The pair is destructured so the uri goes to the delete call and the name is shown as the
    // dialog's text.
    fileToDelete?.let { (uri, name) ->
        AlertDialog(
            onDismissRequest = { fileToDelete = null },
            title = lambdas.deleteFileTitle,
            text = { Text(name) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteFolderFile(uri, name)
                    fileToDelete = null
                }, content = lambdas.deleteFileButtonContent)
            },
            dismissButton = { TextButton(onClick = { fileToDelete = null }, content = lambdas.deleteFileCancelButtonContent) }
        )
    }
}

/**
 * The last prompt's edit-and-resend: a small edit button that opens it in a dialog. Its draft is
 * its own, apart from the one that a bubble edits in place.
 */
@Composable
private fun PromptEditor(lastPrompt: VibeChatMessage?, isProcessing: Boolean, onEditPrompt: (String, String) -> Unit) {
    // Remembered before the early return below, so these states keep their slots whether or not a
    // prompt exists.
    val editingPromptId = remember { mutableStateOf<String?>(null) }
    val editingPromptText = remember { mutableStateOf("") }
    val lambdas = ComposableSingletonsVibeCoderScreen
    if (lastPrompt == null) return
    IconButton(onClick = EditPromptStart(lastPrompt, editingPromptId, editingPromptText), enabled = !isProcessing, content = lambdas.editPromptIcon)
    // The dialog shows only while the editing id equals this prompt's id; once a newer user prompt
    // arrives, the ids differ and the dialog goes away.
    if (editingPromptId.value == lastPrompt.id) {
        val onCancel = EditPromptCancel(editingPromptId, editingPromptText)
        // Dismissing and cancelling share one handler, so both discard the draft the same way.
        AlertDialog(
            onDismissRequest = onCancel,
            text = { OutlinedTextField(editingPromptText.value, EditPromptTextChange(editingPromptText), Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(
                    onClick = EditPromptSave(onEditPrompt, lastPrompt, editingPromptText, editingPromptId),
                    enabled = editingPromptText.value.isNotBlank() && !isProcessing,
                    content = lambdas.resendButtonContent
                )
            },
            dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/**
 * Puts the whole text on the clipboard as a plain-text clip labelled "code"; the writing-aid
 * screen uses it to copy its results.
 */
internal fun copyCode(context: Context, code: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("code", code))
}
