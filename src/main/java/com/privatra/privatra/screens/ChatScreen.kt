/*
 * Composes the chat screen around a ChatViewModel. It shows a modal drawer of chats and creators,
 * and a top bar with the model picker, a settings button and a session reset. Below that come the
 * message list and the message input. Data comes from the view model's StateFlows collected as
 * Compose state, and user actions call back into the view model. Dialogs are driven by local
 * state: a button sets a value or flag that shows the dialog, and the dialog's dismiss clears it.
 */
package com.privatra.privatra.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.components.ChatListContentType
import com.privatra.privatra.components.ChatSettingsSheet
import com.privatra.privatra.components.ModelConfigsDialog
import com.privatra.privatra.components.ChatListItemContent
import com.privatra.privatra.components.ChatListKey
import com.privatra.privatra.components.ChatListNullContentType
import com.privatra.privatra.components.CreatorListContentType
import com.privatra.privatra.components.CreatorListItemContent
import com.privatra.privatra.components.CreatorListKey
import com.privatra.privatra.components.CreatorListNullContentType
import com.privatra.privatra.components.MessageInput
import com.privatra.privatra.data.ChatEntity
import com.privatra.privatra.data.CreatorEntity
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.viewmodels.ChatViewModel
import kotlinx.coroutines.launch

/**
 * The chat: the model picker on top, the messages, the input below, and the drawer with the
 * chats and creators.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel, onNavigate: (String) -> Unit = {}) {
    val context = LocalContext.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // These stay as State objects rather than delegated values because they are handed on to
    // ChatScreenItemContent.
    val messages = viewModel.messages.collectAsState()
    val streamingContents = viewModel.streamingContents.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val isLoadingModel = viewModel.isLoadingModel.collectAsState()
    val isTtsSpeaking = viewModel.getTtsService().isSpeaking.collectAsState()
    val currentTtsMessageId by viewModel.currentTtsMessageId.collectAsState()
    val currentChatId by viewModel.currentChatId.collectAsState()
    val error by viewModel.error.collectAsState()
    // Shared with the item content. The resend dialog below shows while the flag is true and sends
    // editedPromptText.
    val isEditingLastPrompt = remember { mutableStateOf(false) }
    val editedPromptText = remember { mutableStateOf("") }
    val manualTtsMessageId = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Set by the Tune button; shows ChatSettingsSheet.
    var showSettings by remember { mutableStateOf(false) }

    val focusManager = LocalFocusManager.current
    // Null when the context is not an Activity, in which case the window calls below are skipped.
    val activity = context as? Activity

    // Refreshes the model list each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.refreshAvailableModels() }
    // The input must stay above the keyboard while this screen shows; leaving gives the window
    // its own mode back.
    DisposableEffect(activity) {
        val window = activity?.window
        // Read before the change so it can be restored. The restorer object is the effect's
        // dispose result.
        val originalSoftInputMode = window?.attributes?.softInputMode
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        SoftInputModeRestorer(window, originalSoftInputMode)
    }
    // Keyed on the count, so the list scrolls when messages are added or removed but not on
    // content edits. With three messages it scrolls to index 2, and with none it does nothing.
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.lastIndex)
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { ChatDrawer(viewModel, onNavigate, onClose = { scope.launch { closeDrawer(drawerState) } }) }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { ModelPicker(viewModel) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { chatScreenOpenDrawer(drawerState) } }) {
                            Icon(Icons.Default.Menu, contentDescription = stringResource(R.string.drawer_title))
                        }
                    },
                    actions = {
                        IconButton(onClick = { showSettings = true }) {
                            Icon(Icons.Default.Tune, contentDescription = stringResource(R.string.settings))
                        }
                        IconButton(onClick = { currentChatId?.let(viewModel::resetChatSession) }, enabled = currentChatId != null) {
                            Icon(Icons.Default.RestartAlt, contentDescription = stringResource(R.string.reload_model))
                        }
                    }
                )
            },
            bottomBar = {
                Column(Modifier.navigationBarsPadding().imePadding()) {
                    // The input is disabled while isLoading is true, so no second message is sent
                    // during a reply.
                    MessageInput(enabled = !isLoading.value) { text, attachment, audio ->
                        viewModel.sendMessage(context, text, attachment, audio)
                    }
                }
            }
        ) { padding ->
            Column(Modifier.padding(padding)) {
                if (isLoadingModel.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                val items = messages.value
                // Rebuilt on each composition from the current list and its last user message,
                // then called for each index below.
                val itemContent = ChatScreenItemContent(
                    items, items.lastOrNull { it.isFromUser }, viewModel, context, viewModel.getTtsService(),
                    currentTtsMessageId, streamingContents, messages, isLoading, isLoadingModel,
                    isEditingLastPrompt, editedPromptText, manualTtsMessageId, isTtsSpeaking
                )
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .weight(1f)
                        .pointerInput(Unit) { chatScreenDetectTapToClearFocus(focusManager) }
                ) {
                    // Message ids serve as item keys, so rows keep their state when the list
                    // shifts. The content type wraps ChatItemDefaultContentType, which gives null
                    // for each item.
                    items(
                        items.size,
                        key = ChatItemKey({ it.id }, items),
                        contentType = ChatItemContentType(ChatItemDefaultContentType, items)
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    if (showSettings) {
        // Picking a model and saving settings both go through selectModel.
        ChatSettingsSheet(
            model = viewModel.selectedModel.collectAsState().value,
            models = viewModel.availableModels.collectAsState().value,
            onSelectModel = viewModel::selectModel,
            onSaved = viewModel::selectModel,
            onUnload = viewModel::unloadModel,
            onDismiss = { showSettings = false }
        )
    }
    // Targets the latest user message at the time of confirming. If there is none, confirming only
    // closes the dialog.
    if (isEditingLastPrompt.value) {
        val prompt = messages.value.lastOrNull { it.isFromUser }
        TextInputDialog(
            title = stringResource(R.string.vibe_coder_edit_resend_prompt),
            text = editedPromptText,
            confirm = stringResource(R.string.vibe_coder_resend),
            onConfirm = { prompt?.let { viewModel.resendEditedPrompt(context, it.id, editedPromptText.value) } },
            onDismiss = { isEditingLastPrompt.value = false }
        )
    }
    // Both dismissing and OK clear the error, which removes the dialog.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            title = { Text(stringResource(R.string.error)) },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = viewModel::clearError) { Text(stringResource(R.string.ok)) } }
        )
    }
}

@Composable
private fun ModelPicker(viewModel: ChatViewModel) {
    val selected by viewModel.selectedModel.collectAsState()
    val models by viewModel.availableModels.collectAsState()
    var open by remember { mutableStateOf(false) }
    // The model whose configuration dialog is open, or null when none is.
    var configuring by remember { mutableStateOf<LLMModel?>(null) }
    TextButton(onClick = { open = true }) {
        // Shows the select-model text when nothing is selected. Long names are cut with an
        // ellipsis.
        Text(selected?.name ?: stringResource(R.string.select_model), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // With no models, a disabled placeholder entry takes the list's place.
        if (models.isEmpty()) {
            DropdownMenuItem(text = { Text(stringResource(R.string.no_models_downloaded)) }, onClick = { open = false }, enabled = false)
        }
        // Tapping an entry selects it, while its gear icon opens that model's configuration
        // instead.
        models.forEach { model ->
            DropdownMenuItem(text = { Text(model.name) }, onClick = {
                open = false
                viewModel.selectModel(model)
            }, trailingIcon = {
                IconButton(onClick = {
                    open = false
                    configuring = model
                }) { Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.model_configs_title)) }
            })
        }
    }
    // Saving a configuration selects that model again.
    configuring?.let { ModelConfigsDialog(it, onSaved = viewModel::selectModel, onDismiss = { configuring = null }) }
}

@Composable
private fun ChatDrawer(viewModel: ChatViewModel, onNavigate: (String) -> Unit, onClose: () -> Unit) {
    val chats by viewModel.chats.collectAsState()
    val creators by viewModel.creators.collectAsState()
    // Each holder is set by a row action and shows its dialog while non-null. The dialog's dismiss
    // resets it.
    val chatToDelete = remember { mutableStateOf<ChatEntity?>(null) }
    val chatToRename = remember { mutableStateOf<ChatEntity?>(null) }
    val creatorToDelete = remember { mutableStateOf<CreatorEntity?>(null) }
    val creatorToEdit = remember { mutableStateOf<CreatorEntity?>(null) }
    var addingCreator by remember { mutableStateOf(false) }
    // Shows the clear-all confirmation. Confirming clears all chats and creates a new one.
    var confirmClearAll by remember { mutableStateOf(false) }

    ModalDrawerSheet {
        Text(stringResource(R.string.drawer_title), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
        // Creates a new chat in the view model, then closes the drawer.
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.drawer_new_chat)) },
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            selected = false,
            onClick = {
                viewModel.newChat()
                onClose()
            }
        )
        LazyColumn(Modifier.weight(1f)) {
            item { DrawerHeader(stringResource(R.string.drawer_recent_chats)) }
            // With no chats, a placeholder line appears under the header.
            if (chats.isEmpty()) item { Text(stringResource(R.string.drawer_no_chats), modifier = Modifier.padding(16.dp)) }
            // The row classes are called from a lambda: as item content themselves they would lack
            // the bridge that composable lambdas get.
            val chatRow = ChatListItemContent(chats, { chatId -> viewModel.selectChat(chatId); onClose() }, chatToDelete, chatToRename)
            // The key lambda casts each item to ChatEntity and uses its id.
            items(chats.size, key = ChatListKey({ (it as ChatEntity).id }, chats), contentType = ChatListContentType(ChatListNullContentType, chats)) { index ->
                chatRow(this, index)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DrawerHeader(stringResource(R.string.drawer_my_creators), Modifier.weight(1f))
                    IconButton(onClick = { addingCreator = true }) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.creator_screen_title))
                    }
                }
            }
            // Tapping a creator opens its chat, then closes the drawer.
            val creatorRow = CreatorListItemContent(creators, { creatorId -> viewModel.openCreatorChat(creatorId); onClose() }, creatorToDelete, creatorToEdit)
            // Follows the same pattern as the chats, keyed by creator id.
            items(creators.size, key = CreatorListKey({ (it as CreatorEntity).id }, creators), contentType = CreatorListContentType(CreatorListNullContentType, creators)) { index ->
                creatorRow(this, index)
            }
        }
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.drawer_download_models)) },
            icon = { Icon(Icons.Default.Download, contentDescription = null) },
            selected = false,
            onClick = {
                onClose()
                onNavigate("models")
            }
        )
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.drawer_settings)) },
            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
            selected = false,
            onClick = {
                onClose()
                onNavigate("settings")
            }
        )
        // Only asks for confirmation; the deletion runs from the dialog below.
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.drawer_clear_all_chats)) },
            icon = { Icon(Icons.Default.DeleteSweep, contentDescription = null) },
            selected = false,
            onClick = { confirmClearAll = true }
        )
    }

    chatToRename.value?.let { chat ->
        val title = remember(chat) { mutableStateOf(chat.title) }
        TextInputDialog(
            title = stringResource(R.string.dialog_rename_chat_title),
            text = title,
            confirm = stringResource(R.string.save),
            onConfirm = { viewModel.renameChat(chat.id, title.value) },
            onDismiss = { chatToRename.value = null }
        )
    }
    chatToDelete.value?.let { chat ->
        ConfirmDialog(R.string.dialog_delete_chat_title, R.string.dialog_delete_chat_message, R.string.action_delete,
            onConfirm = { viewModel.deleteChat(chat.id) }, onDismiss = { chatToDelete.value = null })
    }
    creatorToDelete.value?.let { creator ->
        ConfirmDialog(R.string.dialog_delete_creator_title, R.string.dialog_delete_creator_message, R.string.action_delete,
            onConfirm = { viewModel.deleteCreator(creator.id) }, onDismiss = { creatorToDelete.value = null })
    }
    if (confirmClearAll) {
        ConfirmDialog(R.string.dialog_delete_all_chats_title, R.string.dialog_delete_all_chats_message, R.string.action_delete_all,
            onConfirm = {
                viewModel.clearAllChatsAndCreateNew()
                onClose()
            },
            onDismiss = { confirmClearAll = false })
    }
    // One dialog serves both adding, when no creator is being edited, and editing. Its dismiss
    // clears both flags.
    if (addingCreator || creatorToEdit.value != null) {
        CreatorDialog(creatorToEdit.value, onSave = viewModel::saveCreator) {
            addingCreator = false
            creatorToEdit.value = null
        }
    }
}

@Composable
private fun DrawerHeader(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the padding is applied after it, e.g. after weight in
    // the creators row.
    Text(text, style = MaterialTheme.typography.labelLarge, modifier = modifier.padding(16.dp))
}

/**
 * Adds a creator, or edits the given one: its name and the persona prompt its chats start with.
 */
@Composable
private fun CreatorDialog(creator: CreatorEntity?, onSave: (CreatorEntity?, String, String) -> Unit, onDismiss: () -> Unit) {
    // Seeded once from the creator. The dialog leaves composition when closed, so the next opening
    // seeds again.
    var name by remember { mutableStateOf(creator?.name ?: "") }
    var persona by remember { mutableStateOf(creator?.personaPrompt ?: "") }
    // Save is enabled only when both fields are non-blank. It trims both values and passes the
    // original creator, null for a new one, to onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (creator == null) stringResource(R.string.creator_screen_title) else creator.name) },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.chat_title)) }, singleLine = true)
                OutlinedTextField(value = persona, onValueChange = { persona = it }, label = { Text(stringResource(R.string.creator_system_prompt_label)) }, minLines = 3)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(creator, name.trim(), persona.trim())
                onDismiss()
            }, enabled = name.isNotBlank() && persona.isNotBlank()) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
private fun TextInputDialog(title: String, text: MutableState<String>, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Edits the caller's MutableState directly, so onConfirm reads the final text. Confirming runs
    // onConfirm, then closes, and is disabled while the text is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth()) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }, enabled = text.value.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
private fun ConfirmDialog(title: Int, message: Int, confirm: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Takes string resource ids. Confirming runs onConfirm and then onDismiss, so callers clear
    // their dialog state in onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }) { Text(stringResource(confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
