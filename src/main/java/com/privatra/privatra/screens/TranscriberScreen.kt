/*
 * Builds the transcriber from the shared tool pieces. Audio comes either from RecordButton or from
 * a picked file, is held as bytes in screen state, can be replayed, and is passed to the view
 * model's transcribe when the task button is pressed. The view model's result and isProcessing
 * flows drive the button label and the result card.
 */
package com.privatra.privatra.screens

import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.privatra.privatra.R
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.viewmodels.TranscriberViewModel

/**
 * Writes down the speech of a recording or a picked audio file.
 */
@Composable
fun TranscriberScreen(viewModel: TranscriberViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audioService = remember { AudioInputService() }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val audio = remember { mutableStateOf<ByteArray?>(null) }
    // Keyed on Unit, the effect is set up once when the screen enters composition.
    // TranscriberDisposeEffect receives the recorder, scope, view model and player state, and
    // supplies the handler that runs when the screen leaves.
    DisposableEffect(Unit) { TranscriberDisposeEffect(audioService, scope, viewModel, player) }
    val result by viewModel.result.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val scrollState = rememberScrollState()
    // Runs again each time result changes, cancelling any previous run.
    LaunchedEffect(result) { transcriberScrollToEnd(scrollState) }
    // A cancelled pick yields a null uri and leaves the audio as it was. Otherwise the whole file
    // is read into memory, and if the resolver returns no stream the audio is cleared.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { audio.value = context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }
    }

    ToolScreen(
        viewModel, scrollState, onNavigateBack,
        { Text(stringResource(R.string.transcriber_title)) },
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) },
        { Icon(Icons.Default.Tune, stringResource(R.string.feature_settings_title)) }
    ) { model ->
        val canHear = model?.supportsAudio == true
        // Shown only for a model without audio support; when there is no model at all, ToolScreen
        // already shows its own notice.
        if (model != null && !canHear) Text(stringResource(R.string.transcriber_requires_gemma3n))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A finished recording replaces any earlier recording or picked file.
            RecordButton(audioService, !isProcessing, R.string.transcriber_record, R.string.transcriber_stop) { audio.value = it }
            OutlinedButton(onClick = { filePicker.launch("audio/*") }, enabled = !isProcessing) {
                Icon(Icons.Default.UploadFile, contentDescription = null)
                Text(stringResource(R.string.transcriber_upload))
            }
            audio.value?.let { PlayRecordingButton(it, player) }
        }
        // Transcribing needs an audio-capable model and some audio. The click reads the audio at
        // that moment, so it uses the latest recording or file.
        TaskButton(isProcessing, canHear && audio.value != null, { audio.value?.let(viewModel::transcribe) }, viewModel::cancel,
            { Text(stringResource(R.string.transcriber_transcribe)) }, { Text(stringResource(R.string.transcribing_tap_to_cancel)) })
        if (result.isNotEmpty()) ResultCard(R.string.transcriber_result, result)
    }
}
