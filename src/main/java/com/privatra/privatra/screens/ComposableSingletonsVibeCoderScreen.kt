/*
 * Holds ready-made composable lambdas for the screen's title, toolbar and action icons, dialog
 * titles and messages, text-field hints, and button contents, each created once as a field of a
 * singleton object. Each private field is read only through a matching public getter, so every
 * read returns the same lambda instance. Callers pass these into slots: the plain ones into title,
 * icon and label slots, and the RowScope ones into button content slots. Nothing here holds UI
 * state, and each stringResource call runs only when the lambda is invoked during composition, so
 * the current configuration supplies the text.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R

/**
 * As a Kotlin object, one instance exists per process and its fields are initialised together on
 * first access, so each lambda below is allocated once and shared by every caller.
 */
object ComposableSingletonsVibeCoderScreen {
    /**
     * Top bar title; shows only localized text, with no icon or modifier.
     */
    private var titleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_title))
    }

    /**
     * Tune glyph for the settings action; the content description reuses the feature settings
     * string so accessibility services announce it.
     */
    private var settingsIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = stringResource(R.string.feature_settings_title),
        )
    }

    /**
     * Title for the create-file dialog, kept separate from the label and placeholder below so each
     * slot gets its own text.
     */
    private var createFileTitleLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_create_file_title))
    }

    /**
     * Placeholder shown inside the file name field while it is empty.
     */
    private var fileNamePlaceholderLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_file_name_placeholder))
    }

    /**
     * Label for the same file name field, a separate string from the placeholder.
     */
    private var fileNameLabelLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_file_name_label))
    }

    /**
     * Title and message for the delete-chat confirmation come from two separate strings and two
     * separate lambdas.
     */
    private var deleteChatTitleLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_delete_chat_title))
    }

    private var deleteChatMessageLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_delete_chat_message))
    }

    /**
     * Title for the delete-file confirmation; no matching message lambda is defined here.
     */
    private var deleteFileTitleLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_delete_file_title))
    }

    /**
     * Hide-chat uses the Code glyph while show-chat uses the Chat glyph, so the two toggle states
     * differ by icon as well as description; the caller chooses which one to show.
     */
    private var hideChatIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Code,
            contentDescription = stringResource(R.string.vibe_coder_hide_chat),
        )
    }

    /**
     * Clear glyph described as clearing the chat.
     */
    private var clearChatIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource(R.string.vibe_coder_clear_chat),
        )
    }

    /**
     * Explicitly sized to 14dp, so this edit-and-resend icon renders smaller than the other icons
     * here, which keep Icon's default size.
     */
    private var editPromptIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = stringResource(R.string.vibe_coder_edit_resend_prompt),
            modifier = Modifier.size(14.dp),
        )
    }

    /**
     * The new-chat and new-file icons both use the Add glyph and differ only in their content
     * description, which is the only way assistive technology tells them apart.
     */
    private var newChatIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.vibe_coder_new_chat),
        )
    }

    /**
     * Icon-only folder action; the labelled button version is at openFolderButtonContentLambda.
     */
    private var openFolderIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FolderOpen,
            contentDescription = stringResource(R.string.vibe_coder_open_folder),
        )
    }

    private var newFileIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.vibe_coder_new_file),
        )
    }

    private var showChatIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Chat,
            contentDescription = stringResource(R.string.vibe_coder_show_chat),
        )
    }

    /**
     * Save glyph for writing the current file.
     */
    private var saveFileIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Save,
            contentDescription = stringResource(R.string.vibe_coder_save_file),
        )
    }

    /**
     * ContentCopy glyph for copying code.
     */
    private var copyCodeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.vibe_coder_copy_code),
        )
    }

    /**
     * Back navigation; uses the shared back string rather than a screen-specific one.
     */
    private var backIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    /**
     * RowScope receiver matches the content slot of Material buttons. The icon's description is
     * null because the Text after it already names the action, so screen readers announce it once;
     * the 8dp Spacer separates icon and text.
     */
    private var openFolderButtonContentLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.FolderOpen,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.vibe_coder_open_folder))
    }

    /**
     * Confirm label for the create-file dialog.
     */
    private var createButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_create))
    }

    /**
     * Each dialog's cancel button has its own lambda even though all of them render the same
     * cancel string.
     */
    private var createFileCancelButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Confirm for deleting a chat, paired with deleteChatCancelButtonContentLambda.
     */
    private var deleteChatButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.delete))
    }

    private var deleteChatCancelButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    private var deleteFileButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.delete))
    }

    /**
     * Cancel for the edit-prompt flow; resendButtonContentLambda is its confirm counterpart.
     */
    private var editPromptCancelButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    private var resendButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_resend))
    }

    private var deleteFileCancelButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Label for the discard action; only text, no icon.
     */
    private var discardButtonContentLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_discard))
    }

    /**
     * Same icon, spacer, text layout as the open-folder button, but the icon is shrunk to 18dp.
     */
    private var previewButtonContentLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.OpenInBrowser,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.vibe_coder_preview))
    }

    // ── Accessors for the composable lambdas ──────────────────
    val previewButtonContent: @Composable RowScope.() -> Unit
    get() = previewButtonContentLambda
    /**
     * Each getter returns the stored field, not a fresh lambda, so repeated reads give an equal
     * reference and Compose parameter equality checks see no change.
     */
    val openFolderButtonContent: @Composable RowScope.() -> Unit
    get() = openFolderButtonContentLambda
    val createButtonContent: @Composable RowScope.() -> Unit
    get() = createButtonContentLambda
    val createFileCancelButtonContent: @Composable RowScope.() -> Unit
    get() = createFileCancelButtonContentLambda
    val deleteChatButtonContent: @Composable RowScope.() -> Unit
    get() = deleteChatButtonContentLambda
    val deleteChatCancelButtonContent: @Composable RowScope.() -> Unit
    get() = deleteChatCancelButtonContentLambda
    val deleteFileButtonContent: @Composable RowScope.() -> Unit
    get() = deleteFileButtonContentLambda
    val resendButtonContent: @Composable RowScope.() -> Unit
    get() = resendButtonContentLambda
    val deleteFileCancelButtonContent: @Composable RowScope.() -> Unit
    get() = deleteFileCancelButtonContentLambda
    val discardButtonContent: @Composable RowScope.() -> Unit
    get() = discardButtonContentLambda
    /**
     * The getters from here on expose the receiver-less lambdas, meant for slots that take a plain
     * composable rather than RowScope content.
     */
    val titleText: @Composable () -> Unit
    get() = titleTextLambda
    val settingsIcon: @Composable () -> Unit
    get() = settingsIconLambda
    val createFileTitle: @Composable () -> Unit
    get() = createFileTitleLambda
    val fileNamePlaceholder: @Composable () -> Unit
    get() = fileNamePlaceholderLambda
    val fileNameLabel: @Composable () -> Unit
    get() = fileNameLabelLambda
    val deleteChatTitle: @Composable () -> Unit
    get() = deleteChatTitleLambda
    val deleteChatMessage: @Composable () -> Unit
    get() = deleteChatMessageLambda
    val deleteFileTitle: @Composable () -> Unit
    get() = deleteFileTitleLambda
    /**
     * hideChatIcon and showChatIcon are separate getters; a caller switching between them switches
     * the icon.
     */
    val hideChatIcon: @Composable () -> Unit
    get() = hideChatIconLambda
    val clearChatIcon: @Composable () -> Unit
    get() = clearChatIconLambda
    val editPromptIcon: @Composable () -> Unit
    get() = editPromptIconLambda
    val newChatIcon: @Composable () -> Unit
    get() = newChatIconLambda
    val openFolderIcon: @Composable () -> Unit
    get() = openFolderIconLambda
    val newFileIcon: @Composable () -> Unit
    get() = newFileIconLambda
    val showChatIcon: @Composable () -> Unit
    get() = showChatIconLambda
    val saveFileIcon: @Composable () -> Unit
    get() = saveFileIconLambda
    val copyCodeIcon: @Composable () -> Unit
    get() = copyCodeIconLambda
    /**
     * Last accessor; the object exposes exactly one getter per private lambda field.
     */
    val backIcon: @Composable () -> Unit
    get() = backIconLambda
}
