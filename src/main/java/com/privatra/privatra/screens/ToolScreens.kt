/*
 * Provides the building blocks shared by the tool screens. ToolScreen collects the view model's
 * model and passes it to each screen's content lambda, which composes the other pieces inside the
 * scrolling column. RecordButton and PlayRecordingButton move audio as byte arrays. The first
 * hands a finished recording to its callback, and the second writes given bytes to a cache file
 * and plays them through a MediaPlayer state that the caller owns. TaskButton, ResultCard and
 * LanguageMenu keep no state apart from the menu's open flag, and report choices back through
 * callbacks.
 */
package com.privatra.privatra.screens

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.privatra.privatra.R
import com.privatra.privatra.components.ComposableSingletonsFeatureModelSettingsSheet
import com.privatra.privatra.components.FeatureModelSettingsSheet
import com.privatra.privatra.components.playAudio
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.viewmodels.ToolViewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * The frame of a tool screen: its bar (title, back, the model's settings), a scrolling column
 * that names the missing model, and the feature model settings sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ToolScreen(
    viewModel: ToolViewModel,
    scrollState: ScrollState,
    onNavigateBack: () -> Unit,
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit,
    settingsIcon: @Composable () -> Unit,
    sliderThumbs: Pair<@Composable (SliderState) -> Unit, @Composable (SliderState) -> Unit> =
        ComposableSingletonsFeatureModelSettingsSheet.sliderThumb to ComposableSingletonsFeatureModelSettingsSheet.sliderThumbAlt,
    content: @Composable ColumnScope.(LLMModel?) -> Unit
) {
    // The model arrives as state from the view model, so choosing or unloading it in the settings
    // sheet recomposes the no-model notice and the content.
    val model by viewModel.model.collectAsState()
    var showSettings by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = backIcon) },
                actions = { IconButton(onClick = { showSettings = true }, content = settingsIcon) }
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(scrollState).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A missing model only adds an error line; content still runs with null, so each
            // screen decides which of its controls to disable.
            if (model == null) Text(stringResource(R.string.feature_no_model_title), color = MaterialTheme.colorScheme.error)
            content(model)
        }
    }
    // The sheet is composed after the Scaffold rather than inside it, and its trailing callback
    // clears showSettings to hide it again.
    if (showSettings) {
        FeatureModelSettingsSheet(
            model, viewModel.availableModels, viewModel::selectModel, viewModel::selectModel, viewModel::unloadModel,
            sliderThumbs.first, sliderThumbs.second
        ) { showSettings = false }
    }
}

/**
 * Runs the tool's task, or while it runs, cancels it.
 */
@Composable
internal fun TaskButton(
    isProcessing: Boolean,
    canRun: Boolean,
    onRun: () -> Unit,
    onCancel: () -> Unit,
    idle: @Composable RowScope.() -> Unit,
    busy: @Composable RowScope.() -> Unit
) {
    // While processing, the click cancels and the button stays enabled even when canRun is false,
    // so a running task can be stopped; when idle, it runs only if canRun is true. For example,
    // isProcessing false with canRun false gives a disabled button showing idle, while
    // isProcessing true with canRun false gives an enabled cancel button showing busy.
    Button(onClick = if (isProcessing) onCancel else onRun, enabled = isProcessing || canRun, modifier = Modifier.fillMaxWidth(), content = if (isProcessing) busy else idle)
}

/**
 * A result with its title and actions; its text can be selected.
 */
@Composable
internal fun ResultCard(title: Int, text: String, actions: @Composable RowScope.() -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take the remaining width, which pushes the actions to
                // the end of the row.
                Text(stringResource(title), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                actions()
            }
            SelectionContainer { Text(text) }
        }
    }
}

/**
 * The microphone: asks for the permission, records, and hands on the recording when stopped.
 */
@Composable
internal fun RecordButton(audioService: AudioInputService, enabled: Boolean, label: Int, stopLabel: Int, onRecorded: (ByteArray) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var recording by remember { mutableStateOf(false) }
    // Shared by both routes into recording: a click when the permission is already held, and the
    // permission callback after the user grants it.
    val start = {
        audioService.startRecording()
        recording = true
    }
    // A denied request does nothing, so the button stays in its idle state.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) start() }
    // Enabling on enabled || recording keeps a running recording stoppable even after the caller
    // disables the button, for example when a task starts.
    OutlinedButton(onClick = {
        when {
            // The flag is cleared before stopRecording so the icon and label switch back at once.
            // A null result from stopRecording means onRecorded is not called, and the coroutine
            // belongs to this composable's scope.
            recording -> scope.launch {
                recording = false
                audioService.stopRecording()?.let(onRecorded)
            }
            // The permission is checked on every click, so a permission revoked in system settings
            // leads back to the request.
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> start()
            else -> permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }, enabled = enabled || recording) {
        Icon(if (recording) Icons.Default.Stop else Icons.Default.Mic, contentDescription = null)
        Text(stringResource(if (recording) stopLabel else label))
    }
}

/**
 * Plays the recording, or stops it.
 */
@Composable
internal fun PlayRecordingButton(audio: ByteArray, player: MutableState<MediaPlayer?>) {
    val context = LocalContext.current
    // Playing is derived from whether the caller's player state holds a MediaPlayer, so clearing
    // that state elsewhere also turns the icon back to play.
    val playing = player.value != null
    // Any current player is released before the state changes, so a click either stops playback or
    // starts a new player from freshly written bytes. The callback passed to playAudio sets the
    // state back to null.
    IconButton(onClick = {
        player.value?.release()
        player.value = if (playing) null else {
            // The bytes are written to the same cache file name on every play, replacing the
            // previous content.
            val file = File(context.cacheDir, "tool_recording.wav").apply { writeBytes(audio) }
            playAudio(file.path) { player.value = null }
        }
    }) {
        Icon(if (playing) Icons.Default.Stop else Icons.Default.PlayArrow, stringResource(if (playing) R.string.tap_to_stop else R.string.tap_to_play))
    }
}

/**
 * A menu of languages; null stands for auto-detect.
 */
@Composable
internal fun LanguageMenu(label: Int, selected: Language?, options: List<Language?>, onSelect: (Language?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // A null option is shown with the auto-detect string, and any other option with its own
    // nameResId.
    val name: @Composable (Language?) -> String = { stringResource(it?.nameResId ?: R.string.lang_auto_detect) }
    Column {
        Text(stringResource(label), style = MaterialTheme.typography.labelMedium)
        OutlinedButton(onClick = { open = true }) { Text(name(selected)) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an option closes the menu before onSelect runs. The selection itself is not
            // stored here, so the button shows whatever value the caller passes as selected next.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(name(option)) }, onClick = {
                    open = false
                    onSelect(option)
                })
            }
        }
    }
}
