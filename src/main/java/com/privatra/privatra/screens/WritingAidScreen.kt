/*
 * Collects text to rewrite and a tone, runs the rewrite, and shows the result with a copy button.
 * Input and mode live in the view model's flows and are written straight back from the field and
 * the chips, while process and cancel go through a shared task button. A text-to-speech service is
 * remembered here and handed, with the view model, to a disposable effect keyed on Unit.
 */
package com.privatra.privatra.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.WritingAidViewModel
import com.privatra.privatra.viewmodels.WritingMode

/**
 * Rewrites pasted text in a friendly, professional or concise way.
 */
@Composable
fun WritingAidScreen(viewModel: WritingAidViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val lambdas = ComposableSingletonsWritingAidScreen
    val ttsService = remember { TtsService(context) }
    DisposableEffect(Unit) { WritingAidDisposableEffect(viewModel, ttsService) }
    val input by viewModel.input.collectAsState()
    val mode by viewModel.mode.collectAsState()
    val result by viewModel.result.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val scrollState = rememberScrollState()
    // Runs again on each change of result, so the view follows output as it grows.
    LaunchedEffect(result) { scrollToBottom(scrollState) }

    ToolScreen(
        viewModel, scrollState, onNavigateBack, lambdas.titleLambda, lambdas.backIconLambda, lambdas.settingsIconLambda,
        lambdas.sliderThumbLambda to lambdas.sliderThumbLambda2
    ) { model ->
        OutlinedTextField(
            value = input,
            onValueChange = { viewModel.input.value = it },
            label = { Text(stringResource(R.string.writing_aid_input_label)) },
            placeholder = { Text(stringResource(if (model == null) R.string.writing_aid_input_hint_no_model else R.string.writing_aid_input_hint)) },
            trailingIcon = {
                IconButton(onClick = {
                    val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                    clip?.getItemAt(0)?.coerceToText(context)?.let { viewModel.input.value = it.toString() }
                }, content = lambdas.pasteIconLambda)
            },
            minLines = 4,
            modifier = Modifier.fillMaxWidth()
        )
        Text(stringResource(R.string.writing_aid_select_mode))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per mode. getValue throws for a mode missing from modeLabels, so each new
            // WritingMode needs an entry there.
            WritingMode.entries.forEach { entry ->
                FilterChip(mode == entry, { viewModel.mode.value = entry }, { Text(stringResource(modeLabels.getValue(entry))) })
            }
        }
        // Processing can start only with a loaded model and non-blank input.
        TaskButton(isProcessing, model != null && input.isNotBlank(), viewModel::process, viewModel::cancel, lambdas.processButtonLambda, lambdas.processingButtonLambda)
        // The result card appears only once there is output.
        if (result.isNotEmpty()) {
            ResultCard(R.string.writing_aid_result, result) {
                IconButton(onClick = { copyCode(context, result) }, content = lambdas.copyIconLambda)
            }
        }
    }
}

/**
 * Must cover every WritingMode entry, since the chips above look up their labels with getValue.
 */
private val modeLabels = mapOf(
    WritingMode.FRIENDLY to R.string.writing_aid_tone_friendly,
    WritingMode.PROFESSIONAL to R.string.writing_aid_tone_professional,
    WritingMode.CONCISE to R.string.writing_aid_tone_concise
)
