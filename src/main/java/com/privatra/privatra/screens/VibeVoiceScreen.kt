/*
 * Runs a spoken exchange. A record button captures audio and hands each recording to the view
 * model together with the speaker's speak function, so the reply is read aloud. The audio and
 * speech services are remembered so they last across recompositions, and a disposable effect keyed
 * on Unit runs when the screen enters and cleans up when it leaves. Past turns are shown as cards,
 * and the view scrolls to the end when the conversation or the pending result changes.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import com.privatra.privatra.R
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.VibeVoiceViewModel

/**
 * A spoken conversation with the model: what the user says is written down and answered aloud.
 */
@Composable
fun VibeVoiceScreen(viewModel: VibeVoiceViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lambdas = ComposableSingletonsVibeVoiceScreen
    val audioService = remember { AudioInputService() }
    // Remembered so the speech engine is created once per screen, not on each recomposition.
    val ttsService = remember { TtsService(context) }
    val isTtsSpeaking = ttsService.isSpeaking.collectAsState()
    DisposableEffect(Unit) { VibeVoiceDisposableEffect(audioService, scope, ttsService, viewModel, isTtsSpeaking) }
    val conversation by viewModel.conversation.collectAsState()
    val result by viewModel.result.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val scrollState = rememberScrollState()
    // Keyed on both values, so a new turn or a growing partial result restarts the effect and
    // scrolls down again.
    LaunchedEffect(conversation, result) { scrollToBottom(scrollState) }

    ToolScreen(viewModel, scrollState, onNavigateBack, lambdas.titleText, lambdas.backIcon, lambdas.settingsIcon) { model ->
        if (model != null && !model.supportsAudio) Text(stringResource(R.string.transcriber_requires_gemma3n))
        // Each entry destructures to a from-user flag and its text. User cards are indented 32 dp
        // from the start, and replies 32 dp from the end.
        conversation.forEach { (fromUser, text) ->
            Card(
                colors = CardDefaults.cardColors(containerColor = if (fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant),
                modifier = Modifier.fillMaxWidth().padding(start = if (fromUser) 32.dp else 0.dp, end = if (fromUser) 0.dp else 32.dp)
            ) { Text(text, Modifier.padding(12.dp)) }
        }
        // The partial reply is shown only while processing and only once it has text.
        if (isProcessing && result.isNotEmpty()) Text(result)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // `model?.supportsAudio == true` is false for a null model, so recording stays
            // disabled until an audio-capable model is loaded and idle.
            RecordButton(audioService, model?.supportsAudio == true && !isProcessing, R.string.record_audio, R.string.stop_recording) { audio ->
                ttsService.stop()
                viewModel.talk(audio, ttsService::speak)
            }
            // The stop button appears only while the speech service reports that it is speaking.
            if (isTtsSpeaking.value) {
                OutlinedButton(onClick = ttsService::stop) {
                    lambdas.speakerIcon()
                    Text(stringResource(R.string.tap_to_stop))
                }
            }
        }
    }
}
