/*
 * Runs zip extraction on the IO dispatcher and, until it finishes, emits its latest progress every
 * 100 ms as extracting statuses scaled to the model's size.
 */
package com.privatra.privatra.data

import com.privatra.privatra.utils.ZipExtractor

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Tracks extraction progress and polls until done; returns whether extraction succeeded. */
internal suspend fun FlowCollector<DownloadStatus>.trackExtraction(
    scope: CoroutineScope,
    model: LLMModel,
    extractProgress: AtomicReference<Float>,
    zipFile: File,
    modelTargetDir: File
): Boolean = with(scope) {
    // The callback only stores progress in the shared atomic, so every emit happens in this
    // polling coroutine.
    val deferred = async(Dispatchers.IO) {
        ZipExtractor.extractZip(zipFile, modelTargetDir) { progress ->
            extractProgress.set(progress)
        }
    }
    while (!deferred.isCompleted) {
        val progress = extractProgress.get()
        // Scales the progress by the model size; for example, 0.25 of 400 bytes gives 100.
        val extractedBytes = (progress * model.sizeBytes).toLong()
        emit(DownloadStatus(
            bytesDownloaded = extractedBytes,
            totalBytes = model.sizeBytes,
            bytesPerSecond = 0L,
            isExtracting = true
        ))
        delay(100)
    }
    // Returns the extractor's result, or rethrows its failure.
    deferred.await()
}
