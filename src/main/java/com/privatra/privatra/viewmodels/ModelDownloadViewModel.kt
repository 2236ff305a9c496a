/*
 * Keeps one list of offered and imported models as a StateFlow, marks each with what is already on
 * disk, and drives downloads through ModelDownloader. Each download's status is mapped into that
 * model's entry, matched by name. Every change goes through updateModel, which replaces the whole
 * list. Running downloads are kept in a map by name: pausing cancels the job, and deleting pauses
 * first and then removes the files. Imported models come back at start only from the JSON file
 * that saveImportedModels writes.
 */
package com.privatra.privatra.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.privatra.privatra.data.DownloadStatus
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.data.ModelDownloader
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.data.localFileName
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The models the app offers and the user imported, with what is on the device and what is being
 * downloaded. offered is the list to show; by default the app's catalog.
 */
class ModelDownloadViewModel(
    internal val context: Context,
    private val offered: List<LLMModel> = ModelCatalog.models
) : ViewModel() {
    private val themePreferences = ThemePreferences(context)
    /**
     * Shared eagerly, so .value holds the stored token as soon as the preferences emit; until then
     * it is null.
     */
    internal val _hfToken: StateFlow<String?> = themePreferences.hfToken.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    internal val _models = MutableStateFlow(emptyList<LLMModel>())
    val models: StateFlow<List<LLMModel>> = _models.asStateFlow()
    /**
     * A plain MutableSharedFlow has no replay or buffer, so an error emitted while nothing
     * collects is lost.
     */
    internal val _downloadErrors = MutableSharedFlow<Pair<String, String>>()
    val downloadErrors: SharedFlow<Pair<String, String>> = _downloadErrors

    /**
     * The token is given as a lambda, not a value, so each call reads whatever _hfToken holds at
     * that moment rather than the token at construction.
     */
    private val downloader = ModelDownloader(context) { _hfToken.value }
    private val importedFile = File(context.filesDir, "imported_models.json")
    /**
     * Running download jobs by model name; an entry is removed when its job ends or the download
     * is paused.
     */
    private val downloads = mutableMapOf<String, Job>()

    init {
        // A missing or unreadable file gives an empty list instead of failing construction.
        val imported = runCatching { Gson().fromJson(importedFile.readText(), Array<LLMModel>::class.java).toList() }.getOrDefault(emptyList())
        // The disk state is read once at start, so a partial download shows its bytes and resumes
        // from them.
        _models.value = (offered + imported).map { it.copy(isDownloaded = isOnDisk(it), downloadedSizeBytes = bytesOnDisk(it)) }
        // Sizes that the list doesn't give are asked of the server.
        _models.value.filter { it.sizeBytes <= 0 }.forEach { model ->
            viewModelScope.launch(Dispatchers.IO) { ModelContentLengthFetcher(model, this@ModelDownloadViewModel).fetch() }
        }
    }

    fun updateModel(modelName: String, transform: (LLMModel) -> LLMModel) {
        // Every entry with that name is transformed; the new list is a new value, but StateFlow
        // skips it if it equals the old one.
        _models.value = _models.value.map { if (it.name == modelName) transform(it) else it }
    }

    fun setHfToken(token: String) {
        viewModelScope.launch { themePreferences.setHfToken(token) }
    }

    fun downloadModel(model: LLMModel) {
        // Marked before launching, so the list shows the download at once.
        updateModel(model.name) { it.copy(isDownloading = true, isPaused = false) }
        downloads[model.name] = viewModelScope.launch {
            try {
                // The flow runs on IO while each status is applied to the list in viewModelScope's
                // context.
                downloader.downloadModel(model).flowOn(Dispatchers.IO).collect { status -> updateModel(model.name) { it.withStatus(status) } }
                // Reached only when the status flow completes normally.
                updateModel(model.name) {
                    it.copy(isDownloaded = true, isDownloading = false, isExtracting = false, downloadProgress = 1f, downloadSpeedBytesPerSec = null)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancel from pauseDownload is not handled as a failure;
                // pauseDownload has already set the paused state.
                throw e
            } catch (e: Exception) {
                downloadFailureHandler(model, e)
            } finally {
                // Runs on success, failure and cancel alike.
                downloads.remove(model.name)
            }
        }
    }

    /**
     * Stops the download; the bytes so far stay on disk for the next one to resume from.
     */
    fun pauseDownload(model: LLMModel) {
        downloads.remove(model.name)?.cancel()
        updateModel(model.name) { it.copy(isDownloading = false, isPaused = true, downloadSpeedBytesPerSec = null) }
    }

    fun deleteModel(model: LLMModel) {
        // Stops any running download first; the paused flag it sets is cleared again once the
        // files are gone.
        pauseDownload(model)
        viewModelScope.launch(Dispatchers.IO) {
            deleteModelCoroutine(model)
            // A model kept as a folder (several files, or a manifest's bins) goes with it.
            modelLocation(model).takeIf { it.isDirectory }?.deleteRecursively()
            updateModel(model.name) {
                it.copy(isDownloaded = false, isPaused = false, downloadProgress = 0f, downloadedBytes = 0L, downloadedSizeBytes = 0L)
            }
        }
    }

    /**
     * Adds a model zip the user picked; it unpacks into the image models' folder.
     */
    fun addExternalModel(model: LLMModel) {
        // Appended as given, without a disk check or a name check.
        _models.value = _models.value + model
        viewModelScope.launch(Dispatchers.IO) { addExternalModelCoroutine(model) }
    }

    fun saveImportedModels() {
        val offeredNames = offered.map { it.name }.toSet()
        // Only downloaded entries whose names are not in the catalog are written, so an imported
        // model not yet on disk is gone after a restart.
        importedFile.writeText(Gson().toJson(_models.value.filter { it.isDownloaded && it.name !in offeredNames }))
    }

    /**
     * The files the model keeps on the device, for export; a folder model leads with its folder.
     */
    fun modelFiles(model: LLMModel): List<File> =
        modelLocation(model).let { if (it.isDirectory) it.walkTopDown().toList() else listOf(it) }

    private fun modelLocation(model: LLMModel): File = when {
        // Branch order decides the path: a model named "My Model" in image_generation goes to
        // sd_models/My_Model, every image_generator model shares one bins folder, and a model with
        // extra files maps to the folder that holds its main file.
        model.category == "image_generation" && model.modelFormat != "image_generator" ->
            File(File(context.filesDir, "sd_models"), model.name.replace(" ", "_"))
        model.modelFormat == "image_generator" -> File(context.filesDir, "image_generator/bins")
        model.additionalFiles.isNotEmpty() -> File(File(context.filesDir, "models"), localFileName(model)).parentFile!!
        else -> File(File(context.filesDir, "models"), localFileName(model))
    }

    /**
     * Sums regular files only; a location that does not exist counts as 0 bytes.
     */
    private fun bytesOnDisk(model: LLMModel): Long = modelFiles(model).filter(File::isFile).sumOf { it.length() }

    private fun isOnDisk(model: LLMModel): Boolean {
        val location = modelLocation(model)
        val onDisk = bytesOnDisk(model)
        // Example: with sizeBytes 1000, a single file of 400 bytes counts as partial, while a
        // folder model counts as present with any bytes at all.
        return onDisk > 0 && (model.sizeBytes <= 0 || onDisk >= model.sizeBytes || location.isDirectory)
    }

    // The status names the download's bytes twice over, as the list's two size fields.
    private fun LLMModel.withStatus(status: DownloadStatus): LLMModel = copy(
        isExtracting = status.isExtracting,
        downloadProgress = if (status.totalBytes > 0) (status.bytesDownloaded.toFloat() / status.totalBytes).coerceIn(0f, 1f) else 0f,
        downloadedBytes = status.bytesDownloaded,
        downloadedSizeBytes = status.bytesDownloaded,
        totalBytes = status.totalBytes.takeIf { it > 0 },
        totalSizeBytes = if (status.totalBytes > 0) status.totalBytes else totalSizeBytes,
        downloadSpeedBytesPerSec = status.bytesPerSecond
    )
}
