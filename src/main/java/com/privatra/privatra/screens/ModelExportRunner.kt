package com.privatra.privatra.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the staged export file to the chosen destination:
 *  - try: run the IO copy on Dispatchers.IO, set exportError on failure
 *  - finally: always clean up the temp zip + clear pendingExportFile
 */
internal class ModelExportRunner(
    private val context: Context,
    private val targetUri: Uri,
    private val source: File,
    private val exportError: MutableState<String?>,
    private val pendingTempZip: MutableState<File?>,
    private val pendingExportFile: MutableState<File?>,
) {
    suspend fun run() {
        try {
            // File and provider IO block, so the copy runs off the caller's dispatcher.
            withContext(Dispatchers.IO) {
                ModelExportCopier(context, targetUri, source).copy()
            }
        } catch (e: Exception) {
            // An exception without a message falls back to fixed text.
            exportError.value = e.message ?: "Export failed"
        } finally {
            // Runs on success and failure alike, so staged files are never left pending.
            cleanupPendingTempZip(pendingTempZip)
            pendingExportFile.value = null
        }
    }
}
