/*
 * Lists the models with their download state, and lets the user download, pause, delete, export
 * and import models and set a Hugging Face token. The view model owns the model list and its
 * download errors. The screen collects both and keeps local Compose state for its dialogs and the
 * export hand-off. Export runs in three steps. A temp zip is first built on the IO dispatcher. The
 * user then picks a target in the system's create-document picker, and the zip is written there.
 * If the user cancels, the temp zip is deleted. Import takes a zip URI from the content picker,
 * then asks for a name and an engine before the model is added.
 */
package com.privatra.privatra.screens

import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.viewmodels.ModelDownloadViewModel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The models to download, with their progress; downloaded ones can be deleted or exported as a
 * zip, and a model zip can be imported.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelDownloadScreen(viewModel: ModelDownloadViewModel, onNavigateBack: () -> Unit) {
    // Every new list the view model emits recomposes the screen, and with it the keep-screen-on
    // check and every row.
    val models by viewModel.models.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds a model name and its error message, or null when no error is shown; setting it opens
    // the error dialog further down.
    val errorDialogInfo = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Keyed on Unit, so errors are collected once for as long as the screen is composed, not
    // restarted on each recomposition.
    LaunchedEffect(Unit) { viewModel.downloadErrors.collect(ErrorDialogInfoCollector(errorDialogInfo)) }

    // The screen stays on while something downloads, so the download isn't stopped with it.
    val downloading = models.any { it.isDownloading }
    (context as? Activity)?.window?.let { window ->
        DisposableEffect(downloading) {
            // The effect is keyed on downloading, so each flip between true and false disposes the
            // last effect and runs a new one. The flag is only added while something downloads. If
            // the context isn't an Activity, no effect is registered at all.
            if (downloading) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The returned handle is what Compose disposes when downloading flips or the screen
            // leaves composition.
            ModelDownloadWindowDisposable(window)
        }
    }

    // Holds the message of a failed export, or null; a non-null value opens an error dialog.
    val exportError = remember { mutableStateOf<String?>(null) }
    // The temp zip to delete if the export is cancelled; both this and the next state are set to
    // the same file when an export starts.
    val pendingTempZip = remember { mutableStateOf<File?>(null) }
    // The zip waiting for a target URI, read by the create-document callback.
    val pendingExportFile = remember { mutableStateOf<File?>(null) }
    // CreateDocument suggests the zip's file name and returns the chosen URI, or null if the user
    // backs out.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val zip = pendingExportFile.value
        // Both are needed: a URI with no pending zip, or no URI at all, ends in the cleanup
        // branch.
        if (uri != null && zip != null) {
            // The export runner is given the state holders, so it can report an error and clear
            // the pending files itself.
            scope.launch { ModelExportRunner(context, uri, zip, exportError, pendingTempZip, pendingExportFile).run() }
        } else {
            // On cancel, the temp zip is deleted and both references are cleared, so a later
            // export starts clean.
            cleanupPendingTempZip(pendingTempZip)
            pendingExportFile.value = null
        }
    }
    // A non-null URI opens the import dialog; dismissing it sets this back to null.
    var importUri by remember { mutableStateOf<Uri?>(null) }
    // GetContent returns null on cancel, which leaves the dialog closed.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { importUri = it }
    // True while the token dialog is open.
    var editingToken by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.download_models)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
                },
                actions = {
                    IconButton(onClick = { importLauncher.launch("application/zip") }) {
                        // The picker is filtered to zip files only.
                        Icon(Icons.Default.FileUpload, stringResource(R.string.import_model))
                    }
                    IconButton(onClick = { editingToken = true }) { Icon(Icons.Default.Key, HF_TOKEN_LABEL) }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp)) {
            // Rows are keyed by model name, so names must be unique: LazyColumn throws when two
            // items share a key.
            items(models, key = { it.name }) { model ->
                ModelRow(
                    model,
                    onDownload = { viewModel.downloadModel(model) },
                    onPause = { viewModel.pauseDownload(model) },
                    onDelete = { viewModel.deleteModel(model) },
                    onExport = {
                        scope.launch {
                            // Building the zip reads and writes files, so it runs on the IO
                            // dispatcher; the rest of the block resumes on the composition's
                            // scope.
                            val zip = withContext(Dispatchers.IO) { ModelExportZipFileCreator(context, model, viewModel.modelFiles(model)).create() }
                            // Stored before the picker opens, so the result callback can find the
                            // zip or delete it.
                            pendingTempZip.value = zip
                            pendingExportFile.value = zip
                            // The zip's own name becomes the suggested file name in the picker.
                            exportLauncher.launch(zip.name)
                        }
                    }
                )
            }
        }
    }

    // The pair is destructured into the model name, used in the title, and the message.
    errorDialogInfo.value?.let { (name, message) ->
        MessageDialog("$name: ${stringResource(R.string.error)}", message) { errorDialogInfo.value = null }
    }
    // Export errors share the plain error title; OK clears the state.
    exportError.value?.let { MessageDialog(stringResource(R.string.error), it) { exportError.value = null } }
    // The picked URI is stored as a string in the new model. The chosen format's enum name is
    // lowercased, so MNN_CPU becomes "mnn_cpu".
    importUri?.let { uri ->
        ImportModelDialog(onImport = { name, format ->
            viewModel.addExternalModel(LLMModel(name, uri.toString(), 0L, format.name.lowercase(), category = "image_generation"))
        }, onDismiss = { importUri = null })
    }
    // The dialog state only exists while the dialog is open.
    if (editingToken) {
        // Remembered inside the if block, so it is dropped when the dialog closes. Each opening
        // starts from the saved token, or from an empty field when none is saved. Dismissing
        // without Save discards the edit.
        val token = remember { mutableStateOf(viewModel._hfToken.value ?: "") }
        AlertDialog(
            onDismissRequest = { editingToken = false },
            title = { Text(HF_TOKEN_LABEL) },
            text = { OutlinedTextField(token.value, { token.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setHfToken(token.value)
                    editingToken = false
                }) { Text(stringResource(R.string.save)) }
            }
        )
    }
}

// No string resource names the token; the service's own name is the same in every language.
private const val HF_TOKEN_LABEL = "Hugging Face token"

/**
 * A card for one model showing its name, its size and state, a progress bar, and the action
 * buttons that fit its state.
 */
@Composable
private fun ModelRow(model: LLMModel, onDownload: () -> Unit, onPause: () -> Unit, onDelete: () -> Unit, onExport: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(model.name, style = MaterialTheme.typography.titleMedium)
            // A positive total size wins over sizeBytes. With totalSizeBytes 0 and sizeBytes
            // 2_000_000, the row shows "2.0 MB".
            val size = model.totalSizeBytes.takeIf { it > 0 } ?: model.sizeBytes
            // The checks run in order, so a model that is both downloaded and paused shows as
            // downloaded, and extracting wins over everything.
            val state = when {
                model.isExtracting -> stringResource(R.string.extracting)
                // The speed is only appended when known, for example "Downloading · 1.5 MB/s".
                model.isDownloading -> stringResource(R.string.downloading) +
                    (model.downloadSpeedBytesPerSec?.let { " · ${megabytes(it)}/s" } ?: "")
                model.isDownloaded -> stringResource(R.string.downloaded)
                model.isPaused -> stringResource(R.string.paused)
                else -> stringResource(R.string.not_downloaded)
            }
            // A size of zero or less shows as "?".
            Text("${if (size > 0) megabytes(size) else "?"} · $state", style = MaterialTheme.typography.bodySmall)
            // A paused model keeps its bar, so the user can see how far it got.
            if (model.isDownloading || model.isPaused) {
                // The progress is passed as a lambda, so it is read when the bar is drawn rather
                // than when the row is composed.
                LinearProgressIndicator(progress = { model.downloadProgress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Exactly one main action is shown. Resume calls the same onDownload as a fresh
                // download.
                when {
                    model.isDownloading -> TextButton(onClick = onPause) { Text(stringResource(R.string.pause_download)) }
                    model.isDownloaded -> TextButton(onClick = onExport) { Text(stringResource(R.string.export)) }
                    model.isPaused -> TextButton(onClick = onDownload) { Text(stringResource(R.string.resume_download)) }
                    else -> TextButton(onClick = onDownload) { Text(stringResource(R.string.download)) }
                }
                // Delete is offered for finished and paused models, but not while downloading or
                // before any download.
                if (model.isDownloaded || model.isPaused) TextButton(onClick = onDelete) { Text(stringResource(R.string.delete)) }
            }
        }
    }
}

/**
 * Uses decimal megabytes, so 1_500_000 bytes gives "1.5 MB". The format follows the default
 * locale, so some languages show "1,5 MB".
 */
private fun megabytes(bytes: Long) = "%.1f MB".format(bytes / 1_000_000.0)

/**
 * Names the imported zip and picks its engine; the import path unpacks image models, so the
 * image model formats are the ones offered.
 */
@Composable
private fun ImportModelDialog(onImport: (String, ModelFormat) -> Unit, onDismiss: () -> Unit) {
    // Both fields start fresh each time the dialog enters composition.
    var name by remember { mutableStateOf("") }
    // MNN_CPU is preselected, so Import never sends an unset format.
    var format by remember { mutableStateOf(ModelFormat.MNN_CPU) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.import_external_model)) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.model_name)) }, singleLine = true)
                Text(stringResource(R.string.model_format))
                Row {
                    // The chips act as a single choice: tapping one makes it the format, and only
                    // the matching chip shows as selected.
                    listOf(ModelFormat.MNN_CPU, ModelFormat.QNN_NPU).forEach {
                        FilterChip(format == it, { format = it }, { Text(it.name) }, Modifier.padding(end = 8.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onImport(name.trim(), format)
                onDismiss()
            }, enabled = name.isNotBlank()) { Text(stringResource(R.string.import_model)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/**
 * A message dialog whose OK button and outside tap both call onDismiss, which must clear the state
 * that shows it.
 */
@Composable
private fun MessageDialog(title: String, message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } }
    )
}

/**
 * Zips the files into dir, named after the model, with paths relative to the folder that holds
 * them all (a folder in the list is that folder itself); folders themselves aren't written.
 */
internal fun createModelExportZip(dir: File, modelName: String, files: List<File>): File {
    // Each entry gives the folder it belongs to. A file must have a parent here, and the list must
    // not be empty, because first() is called next.
    val folders = files.map { if (it.isDirectory) it else it.parentFile!! }
    var base = folders.first()
    // Walks up from the first folder until every folder lies under it. Path.startsWith compares
    // whole path parts, so /m/ab is not under /m/a. With /m/a/x.bin and /m/b/y.bin, the base moves
    // from /m/a to /m, and the entries become a/x.bin and b/y.bin.
    while (folders.any { !it.toPath().startsWith(base.toPath()) }) base = base.parentFile!!
    // Spaces in the name become underscores, so "My Model" gives My_Model.zip. An existing file of
    // that name in dir is overwritten.
    val zip = File(dir, "${modelName.replace(" ", "_")}.zip")
    // use() closes the stream on success or failure; closing is what writes the zip's directory at
    // the end.
    ZipOutputStream(zip.outputStream()).use { out ->
        files.filter { it.isFile }.forEach { file ->
            out.putNextEntry(ZipEntry(file.relativeTo(base).path))
            // The file is streamed into the entry that was just opened; the entry must be closed
            // before the next one can start.
            file.inputStream().use { it.copyTo(out) }
            out.closeEntry()
        }
    }
    // The zip stays in dir; the caller deletes it, through cleanupPendingTempZip, if the export is
    // cancelled.
    return zip
}

/**
 * Deletes the pending temp zip, if there is one, and clears the reference; whether the delete
 * succeeded is not checked.
 */
internal fun cleanupPendingTempZip(pendingTempZip: MutableState<File?>) {
    pendingTempZip.value?.delete()
    pendingTempZip.value = null
}
