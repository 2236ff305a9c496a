/*
 * Checks a pasted message or link for a scam and shows the verdict with its reasons. The view
 * model holds the input, result and processing flows. The screen collects them, and sends edits,
 * analyze and cancel back. ToolScreen supplies the frame and the model that gates the button. A
 * text-to-speech service, created once for the screen, reads the report aloud. The report is the
 * same text that the result card shows.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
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
import com.privatra.privatra.R
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.ScamDetectorViewModel

/**
 * Judges a pasted message or link: the verdict and its reasons, which can be read aloud.
 */
@Composable
fun ScamDetectorScreen(viewModel: ScamDetectorViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // One TTS service per composition of the screen, kept across recompositions.
    val ttsService = remember { TtsService(context) }
    // Keyed on Unit, so the dispose handle runs once, when the screen leaves composition.
    DisposableEffect(Unit) { ScamDisposeEffect(viewModel, ttsService) }
    val input by viewModel.input.collectAsState()
    val result by viewModel.result.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val scrollState = rememberScrollState()
    // Each new result restarts this effect, cancelling any scroll still running, so the view
    // follows the latest output.
    LaunchedEffect(result) { scamDetectorScrollToEnd(scrollState) }

    ToolScreen(
        viewModel, scrollState, onNavigateBack,
        { Text(stringResource(R.string.scam_detector_title)) },
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) },
        { Icon(Icons.Default.Tune, stringResource(R.string.feature_settings_title)) }
    ) { model ->
        OutlinedTextField(
            value = input,
            onValueChange = { viewModel.input.value = it },
            label = { Text(stringResource(R.string.scam_detector_input_label)) },
            placeholder = { Text(stringResource(R.string.scam_detector_input_hint)) },
            minLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
        // Analyze is enabled only when a model is given and the input isn't blank; while
        // processing, the button offers cancel instead.
        TaskButton(isProcessing, model != null && input.isNotBlank(), viewModel::analyze, viewModel::cancel,
            { Text(stringResource(R.string.scam_detector_analyze)) }, { Text(stringResource(R.string.scam_detector_analyzing)) })
        // The result is parsed only after processing ends, so a partial result is never shown as a
        // verdict.
        if (result.isNotEmpty() && !isProcessing) {
            val verdict = ScamDetectorViewModel.parseVerdict(result)
            // The verdict comes first, then one bullet per reason. With verdict "Scam" and reasons
            // "a" and "b", the report reads "Scam\n• a\n• b".
            val report = (listOf(verdict.verdict) + verdict.reasons.map { "• $it" }).joinToString("\n")
            ResultCard(R.string.scam_detector_result, report) {
                // The speaker reads exactly the report shown in the card.
                IconButton(onClick = { ttsService.speak(report) }) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, stringResource(R.string.read_this))
                }
            }
        }
    }
}
