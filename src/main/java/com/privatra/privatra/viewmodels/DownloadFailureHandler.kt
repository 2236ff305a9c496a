/*
 * Handles a failed download by logging it and emitting the model name with its message on the
 * error flow. It then resets the entry so it is no longer downloading or paused and carries no
 * progress, byte counts or speed.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import com.privatra.privatra.data.LLMModel

internal suspend fun ModelDownloadViewModel.downloadFailureHandler(model: LLMModel, e: Throwable) {
    val errorMsg = e.message ?: "Unknown error occurred"
    Log.e("ModelDownloadViewModel", "Download failed for ${model.name}: $errorMsg", e)
    
    _downloadErrors.emit(model.name to errorMsg)
    
    // Update UI to reflect the error
    updateModel(model.name) { m ->
        m.copy(
            isDownloading = false,
            isPaused = false,
            downloadProgress = 0f,
            downloadedBytes = 0L,
            totalBytes = null,
            downloadSpeedBytesPerSec = null
        )
    }
}
