/*
 * Imports an externally supplied zip of an image model. It copies the content URI into a cache
 * file and unpacks it into a per-model folder under sd_models. Along the way it moves the model's
 * entry in the shared model list through the downloading, progress and downloaded states, or
 * removes the entry if extraction fails or throws.
 */
package com.privatra.privatra.viewmodels

import android.net.Uri
import android.util.Log
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.utils.ZipExtractor
import java.io.File
import java.io.FileOutputStream

internal suspend fun ModelDownloadViewModel.addExternalModelCoroutine(externalModel: LLMModel) {
    // The millisecond timestamp gives each import its own temp zip name, so two imports never
    // share a file.
    val tempZip = File(context.cacheDir, "imported_${System.currentTimeMillis()}.zip")
    try {
        Log.d("ModelDownloadViewModel", "Extracting imported image model: ${externalModel.name}")

        updateModel(externalModel.name) { model ->
            model.copy(isDownloading = true)
        }

        val uri = Uri.parse(externalModel.url)

        // openInputStream may return null, in which case the copy is skipped without any error.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(tempZip).use { output ->
                input.copyTo(output)
            }
        }

        val modelsDir = File(context.filesDir, "sd_models")
        if (!modelsDir.exists()) modelsDir.mkdirs()

        // The folder name is the model name with spaces turned into underscores, e.g. "Tiny SD"
        // becomes "Tiny_SD", the same path deleteModelCoroutine builds for image models.
        val targetDir = File(modelsDir, externalModel.name.replace(" ", "_"))
        // Clearing an existing folder stops files from an earlier import of the same name mixing
        // with the new ones.
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
        }
        targetDir.mkdirs()

        // Each progress value the extractor reports is written straight into the entry's
        // downloadProgress.
        val success = ZipExtractor.extractZip(tempZip, targetDir) { progress ->
            updateModel(externalModel.name) { model ->
                model.copy(downloadProgress = progress)
            }
        }
        tempZip.delete()

        if (success) {
            updateModel(externalModel.name) { model ->
                model.copy(isDownloaded = true, isDownloading = false, isPaused = false, downloadProgress = 1f)
            }
            Log.d("ModelDownloadViewModel", "Successfully extracted imported image model")
            saveImportedModels()
        } else {
            // On failure, every list entry with this name is dropped rather than left marked as
            // downloading.
            _models.value = _models.value.toMutableList().apply {
                removeAll { it.name == externalModel.name }
            }
            Log.e("ModelDownloadViewModel", "Failed to extract imported image model")
        }
    } catch (e: Exception) {
        Log.e("ModelDownloadViewModel", "Error extracting imported image model: ${e.message}")
        // An exception thrown before the earlier delete would otherwise leave the temp zip in the
        // cache.
        tempZip.delete()
        _models.value = _models.value.toMutableList().apply {
            removeAll { it.name == externalModel.name }
        }
    }
}
