package com.privatra.privatra.components

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.privatra.privatra.R
import com.privatra.privatra.ui.components.AudioInputService
import com.privatra.privatra.utils.FileUtils
import java.io.File
import kotlinx.coroutines.launch

/**
 * The chat input: text, an image or a text document from the pickers, and a voice recording
 * that can be heard before it is sent.
 */
@Composable
fun MessageInput(enabled: Boolean, onSend: (text: String, attachment: Uri?, audio: ByteArray?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf("") }
    val attachmentInfo = remember { mutableStateOf<FileUtils.FileInfo?>(null) }
    val showFilePreview = remember { mutableStateOf(false) }
    val recordedAudioData = remember { mutableStateOf<ByteArray?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val previewPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val audioService = remember { AudioInputService() }
    DisposableEffect(Unit) { MessageInputPreviewDispose(previewPlayer) }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadImageAttachment(context, uri, attachmentInfo, showFilePreview) }
    }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            loadDocumentAttachment(context, uri, attachmentInfo, showFilePreview)
            // Only a document whose text can be read is of use to the model.
            if (attachmentInfo.value?.type?.let(FileUtils::isFileTypeSupportedForMemory) != true) {
                Toast.makeText(context, R.string.unsupported_file_type, Toast.LENGTH_SHORT).show()
                attachmentInfo.value = null
                showFilePreview.value = false
            }
        }
    }
    val startRecording = {
        audioService.startRecording()
        isRecording.value = true
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }

    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        val info = attachmentInfo.value
        if (showFilePreview.value && info != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.file_attachment) + ": " + info.name, Modifier.weight(1f))
                IconButton(onClick = {
                    attachmentInfo.value = null
                    showFilePreview.value = false
                }) { Icon(Icons.Default.Close, stringResource(R.string.remove_attachment)) }
            }
        }
        recordedAudioData.value?.let { audio ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = {
                    previewPlayer.value?.release()
                    previewPlayer.value = if (previewPlayer.value != null) null else {
                        val file = File(context.cacheDir, "recording_preview.wav").apply { writeBytes(audio) }
                        playAudio(file.path) { previewPlayer.value = null }
                    }
                }) {
                    Icon(if (previewPlayer.value != null) Icons.Default.Stop else Icons.Default.PlayArrow, stringResource(R.string.tap_to_preview))
                }
                Text(stringResource(R.string.audio_recorded), Modifier.weight(1f))
                IconButton(onClick = { recordedAudioData.value = null }) { Icon(Icons.Default.Close, stringResource(R.string.remove_audio)) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { imagePicker.launch("image/*") }) { Icon(Icons.Default.Image, stringResource(R.string.attach_image)) }
            IconButton(onClick = { documentPicker.launch("*/*") }) { Icon(Icons.Default.AttachFile, stringResource(R.string.attach_file)) }
            IconButton(onClick = {
                when {
                    isRecording.value -> scope.launch { stopMessageInputRecording(audioService, recordedAudioData, isRecording) }
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
                    else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }) {
                Icon(if (isRecording.value) Icons.Default.Stop else Icons.Default.Mic, stringResource(if (isRecording.value) R.string.stop_recording else R.string.record_audio))
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(stringResource(R.string.type_a_message)) },
                modifier = Modifier.weight(1f),
                maxLines = 5
            )
            IconButton(
                onClick = {
                    onSend(text, attachmentInfo.value?.uri, recordedAudioData.value)
                    text = ""
                    attachmentInfo.value = null
                    showFilePreview.value = false
                    recordedAudioData.value = null
                },
                enabled = enabled && !isRecording.value && (text.isNotBlank() || attachmentInfo.value != null || recordedAudioData.value != null)
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
            }
        }
    }
}
