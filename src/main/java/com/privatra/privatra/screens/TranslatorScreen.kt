/*
 * Builds the translator from the shared tool pieces with two inputs. Text typed into the view
 * model's input is translated by the task button, and speech from RecordButton is translated as
 * soon as recording stops. Languages, input, result and progress all live in the view model's
 * state, and the result card offers a button that reads the result aloud through TtsService in the
 * target language.
 */
package com.privatra.privatra.screens

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.ui.components.TtsService
import com.privatra.privatra.viewmodels.TranslatorViewModel
import java.util.Locale

/**
 * Translates typed text or recorded speech, and reads the translation aloud.
 */
@Composable
fun TranslatorScreen(viewModel: TranslatorViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audioService = remember { AudioInputService() }
    val ttsService = remember { TtsService(context) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val recording = remember { mutableStateOf<ByteArray?>(null) }
    // The recorder, TTS service and player are remembered so they survive recomposition.
    // TranslatorDisposeEffect receives them once, when the screen first enters composition, and
    // supplies the handler that runs when it leaves.
    DisposableEffect(Unit) { TranslatorDisposeEffect(audioService, scope, viewModel, ttsService, player) }
    val input by viewModel.input.collectAsState()
    val source by viewModel.sourceLanguage.collectAsState()
    val target by viewModel.targetLanguage.collectAsState()
    val result by viewModel.result.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val scrollState = rememberScrollState()
    // Runs again each time result changes, cancelling any previous run.
    LaunchedEffect(result) { translatorScrollToEnd(scrollState) }

    ToolScreen(
        viewModel, scrollState, onNavigateBack,
        { Text(stringResource(R.string.translator_title)) },
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) },
        { Icon(Icons.Default.Tune, stringResource(R.string.feature_settings_title)) }
    ) { model ->
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The source list is prefixed with null, which LanguageMenu shows as auto-detect. The
            // target list has no null and the let drops one anyway, so this menu never sets a null
            // target.
            LanguageMenu(R.string.translator_source_lang, source, listOf(null) + supportedLanguages) { viewModel.sourceLanguage.value = it }
            LanguageMenu(R.string.translator_target_lang, target, supportedLanguages) { it?.let { viewModel.targetLanguage.value = it } }
        }
        OutlinedTextField(
            value = input,
            onValueChange = { viewModel.input.value = it },
            label = { Text(stringResource(R.string.translator_input_label)) },
            placeholder = { Text(stringResource(R.string.translator_input_hint)) },
            minLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Recording is offered only with an audio-capable model and no task running. The
            // finished bytes are kept for replay and translated straight away, without pressing
            // the task button.
            RecordButton(audioService, model?.supportsAudio == true && !isProcessing, R.string.speak_to_translate, R.string.stop_recording) { audio ->
                recording.value = audio
                viewModel.translateSpeech(audio)
            }
            recording.value?.let { PlayRecordingButton(it, player) }
        }
        if (model != null && !model.supportsAudio) Text(stringResource(R.string.translator_requires_gemma3n))
        // Unlike speech, text needs only a loaded model and non-blank input, so it also runs on
        // models without audio support.
        TaskButton(isProcessing, model != null && input.isNotBlank(), viewModel::translate, viewModel::cancel,
            { Text(stringResource(R.string.translator_translate)) }, { Text(stringResource(R.string.translating_tap_to_cancel)) })
        if (result.isNotEmpty()) {
            ResultCard(R.string.translator_result, result) {
                // The speech language is taken from target at click time, using its code as a
                // language tag, and then the current result is spoken.
                IconButton(onClick = {
                    ttsService.setLanguage(Locale.forLanguageTag(target.code))
                    ttsService.speak(result)
                }) { Icon(Icons.AutoMirrored.Filled.VolumeUp, stringResource(R.string.read_this)) }
            }
        }
    }
}
