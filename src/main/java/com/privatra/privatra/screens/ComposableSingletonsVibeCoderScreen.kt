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
 * Holds content slots that capture no state, so one instance serves every call site and keeps the
 * same identity across recompositions. Text comes only from string resources, read at composition
 * time so it follows the current configuration.
 */
object ComposableSingletonsVibeCoderScreen {
    private var lambda_902700139: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_title))
    }

    /**
     * Icon-only button, so this description is its only accessible label.
     */
    private var lambda_neg1361222147: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = stringResource(R.string.feature_settings_title),
        )
    }

    private var lambda_1720057457: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_create_file_title))
    }

    private var lambda_neg144911689: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_file_name_placeholder))
    }

    private var lambda_neg1635480394: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_file_name_label))
    }

    private var lambda_1246031474: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_delete_chat_title))
    }

    private var lambda_neg1999066607: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_delete_chat_message))
    }

    private var lambda_772005491: @Composable () -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_delete_file_title))
    }

    /**
     * The icon shows the code view the tap leads to, while the description names the action of
     * hiding the chat. It pairs with the chat icon that shows it again.
     */
    private var lambda_1267671782: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Code,
            contentDescription = stringResource(R.string.vibe_coder_hide_chat),
        )
    }

    private var lambda_1648827915: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource(R.string.vibe_coder_clear_chat),
        )
    }

    /**
     * Drawn at 14.dp, below the default 24.dp icon size, so it fits beside a message rather than
     * in a toolbar.
     */
    private var lambda_neg671334982: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = stringResource(R.string.vibe_coder_edit_resend_prompt),
            modifier = Modifier.size(14.dp),
        )
    }

    /**
     * Shares the Add icon with the new-file slot, so only the description tells the two actions
     * apart for accessibility.
     */
    private var lambda_944760322: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.vibe_coder_new_chat),
        )
    }

    private var lambda_1919592742: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FolderOpen,
            contentDescription = stringResource(R.string.vibe_coder_open_folder),
        )
    }

    private var lambda_neg669106531: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.vibe_coder_new_file),
        )
    }

    private var lambda_1630523018: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Chat,
            contentDescription = stringResource(R.string.vibe_coder_show_chat),
        )
    }

    private var lambda_1783111518: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Save,
            contentDescription = stringResource(R.string.vibe_coder_save_file),
        )
    }

    private var lambda_neg59637729: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.vibe_coder_copy_code),
        )
    }

    private var lambda_2098875180: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    /**
     * The description is null because the Text beside it already names the action. A second label
     * would be read out twice.
     */
    private var lambda_1590435216: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.FolderOpen,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.vibe_coder_open_folder))
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so these can be passed
     * straight in as button content.
     */
    private var lambda_2071792133: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_create))
    }

    /**
     * Each dialog has its own cancel instance even though the content is the same, so editing one
     * leaves the others unchanged.
     */
    private var lambda_neg123436733: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    private var lambda_1597766150: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.delete))
    }

    private var lambda_neg597462716: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    private var lambda_1123740167: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.delete))
    }

    private var lambda_neg1071488699: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    private var lambda_1281641200: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_resend))
    }

    private var lambda_198296711: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    private var lambda_1838715047: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.vibe_coder_discard))
    }

    /**
     * 18.dp is smaller than the 24.dp default so the icon sits in line with the button text. The
     * description is null because the label follows.
     */
    private var lambda_neg899113899: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.OpenInBrowser,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.vibe_coder_preview))
    }

    // ── Accessors for the composable lambdas ──────────────────
    val getLambda_neg899113899: @Composable RowScope.() -> Unit
    get() = lambda_neg899113899
    /**
     * The backing vars are private, and these getters give read-only access so callers cannot swap
     * a slot's content.
     */
    val getLambda_1590435216: @Composable RowScope.() -> Unit
    get() = lambda_1590435216
    val getLambda_2071792133: @Composable RowScope.() -> Unit
    get() = lambda_2071792133
    val getLambda_neg123436733: @Composable RowScope.() -> Unit
    get() = lambda_neg123436733
    val getLambda_1597766150: @Composable RowScope.() -> Unit
    get() = lambda_1597766150
    val getLambda_neg597462716: @Composable RowScope.() -> Unit
    get() = lambda_neg597462716
    val getLambda_1123740167: @Composable RowScope.() -> Unit
    get() = lambda_1123740167
    val getLambda_1281641200: @Composable RowScope.() -> Unit
    get() = lambda_1281641200
    val getLambda_198296711: @Composable RowScope.() -> Unit
    get() = lambda_198296711
    val getLambda_1838715047: @Composable RowScope.() -> Unit
    get() = lambda_1838715047
    val getLambda_902700139: @Composable () -> Unit
    get() = lambda_902700139
    val getLambda_neg1361222147: @Composable () -> Unit
    get() = lambda_neg1361222147
    val getLambda_1720057457: @Composable () -> Unit
    get() = lambda_1720057457
    val getLambda_neg144911689: @Composable () -> Unit
    get() = lambda_neg144911689
    val getLambda_neg1635480394: @Composable () -> Unit
    get() = lambda_neg1635480394
    val getLambda_1246031474: @Composable () -> Unit
    get() = lambda_1246031474
    val getLambda_neg1999066607: @Composable () -> Unit
    get() = lambda_neg1999066607
    val getLambda_772005491: @Composable () -> Unit
    get() = lambda_772005491
    val getLambda_1267671782: @Composable () -> Unit
    get() = lambda_1267671782
    val getLambda_1648827915: @Composable () -> Unit
    get() = lambda_1648827915
    val getLambda_neg671334982: @Composable () -> Unit
    get() = lambda_neg671334982
    val getLambda_944760322: @Composable () -> Unit
    get() = lambda_944760322
    val getLambda_1919592742: @Composable () -> Unit
    get() = lambda_1919592742
    val getLambda_neg669106531: @Composable () -> Unit
    get() = lambda_neg669106531
    val getLambda_1630523018: @Composable () -> Unit
    get() = lambda_1630523018
    val getLambda_1783111518: @Composable () -> Unit
    get() = lambda_1783111518
    val getLambda_neg59637729: @Composable () -> Unit
    get() = lambda_neg59637729
    val getLambda_2098875180: @Composable () -> Unit
    get() = lambda_2098875180
}
