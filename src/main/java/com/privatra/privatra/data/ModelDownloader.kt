package com.privatra.privatra.data

import android.content.Context
import android.util.Log
import com.privatra.privatra.utils.ZipExtractor
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * Downloads models into the app's storage, resuming from the bytes already on disk. hfToken
 * gives the Hugging Face token to send, if the user set one.
 */
class ModelDownloader(val context: Context, private val hfToken: () -> String? = { null }) {
    /**
     * Multi-file ONNX and GGUF models, image generator formats and image generation models are
     * handed to their own flows. Everything else is a single file that resumes from its current
     * local length.
     */
    fun downloadModel(model: LLMModel): Flow<DownloadStatus> = flow {
        Log.i("ModelDownloader", "Preparing to download model: ${model.name} from ${model.url}")
        
        // For ONNX models with additional files
        if (model.modelFormat == "onnx" && model.additionalFiles.isNotEmpty()) {
            downloadOnnxModel(model).collect(OnnxDownloadForwarder(this))
            return@flow
        }

        if (model.modelFormat == "gguf" && model.additionalFiles.isNotEmpty()) {
            downloadGgufMultiFile(model).collect(GgufMultiFileDownloadForwarder(this))
            return@flow
        }
        
        // For image generator models
        if (model.modelFormat == "image_generator") {
            downloadImageGeneratorModel(model).collect(ImageGeneratorDownloadForwarder(this))
            return@flow
        }

        // For image generation models (Stable Diffusion)
        if (model.category == "image_generation") {
            Log.i("ModelDownloader", "Routing to Stable Diffusion downloader for: ${model.name}")
            downloadStableDiffusionModel(model).collect(StableDiffusionDownloadForwarder(this))
            return@flow
        }
        
        val modelsDir = File(context.filesDir, "models")
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        
        // Local file name of the model
        val fileName = localFileName(model)
        val modelFile = File(modelsDir, fileName)
        
        // Migration: check for legacy filenames and rename them
        val legacyFileName = "${model.name.replace(" ", "_")}.gguf"
        val legacyFile = File(modelsDir, legacyFileName)
        if (!modelFile.exists() && legacyFile.exists()) {
            // If the rename does not happen, modelFile is still absent and the download starts
            // from zero.
            legacyFile.renameTo(modelFile)
        }
        
        // If resuming, get the current size of the file as the starting point.
        var downloadedBytes = if (modelFile.exists()) modelFile.length() else 0L
        // A size of zero or less is treated as unknown (-1), which skips the completeness check
        // below.
        val expectedSize = if (model.sizeBytes > 0) model.sizeBytes else -1L

        Log.d("ModelDownloader", "File check for ${model.name}: exists=${modelFile.exists()}, size=${if(modelFile.exists()) modelFile.length() else 0}, expectedSize=$expectedSize, path=${modelFile.absolutePath}")

        // If file exists and is complete, validate integrity before completing
        if (modelFile.exists() && expectedSize > 0 && modelFile.length() >= expectedSize) {
            val isValidFile = try {
                isModelFileValid(modelFile, model.modelFormat)
            } catch (e: Exception) {
                Log.w("ModelDownloader", "Error validating model file ${modelFile.absolutePath}: ${e.message}")
                false
            }
            
            if (isValidFile) {
                emit(DownloadStatus(expectedSize, expectedSize, 0))
                Log.i("ModelDownloader", "Model already fully downloaded and validated: ${model.name}")
                return@flow
            } else {
                Log.w("ModelDownloader", "Model file exists but is invalid, redownloading: ${model.name}")
                // Delete invalid file and restart download
                modelFile.delete()
                downloadedBytes = 0L
            }
        }

        // A total of 0 tells consumers the size is unknown.
        emit(DownloadStatus(downloadedBytes, if (expectedSize > 0L) expectedSize else 0L, 0))

        Log.d("ModelDownloader", "Start downloading ${model.name} from byte $downloadedBytes")

        var totalBytes = expectedSize
        // A Range start is sent only when partial bytes already exist.
        val connection = openConnectionWithAuthRedirects(model.url, if (downloadedBytes > 0) downloadedBytes else null)

        val responseCode = connection.responseCode
        // 416 means the requested start is not below the server's size. The local length is
        // reported as both done and total without validation.
        if (responseCode == 416) {
            connection.disconnect()
            Log.i("ModelDownloader", "HTTP 416: File already complete at $downloadedBytes bytes")
            emit(DownloadStatus(downloadedBytes, downloadedBytes, 0))
            return@flow
        }
        // Accept any 2xx response; treat 206 Partial Content as success for resume.
        else if (responseCode !in 200..299 && responseCode != 206) {
            connection.disconnect()
            throw RuntimeException("Download failed with HTTP $responseCode at final URL ${connection.url}")
        }

        try {
            // Prefer Content-Range for total size when present (HTTP 206); fall back to Content-Length.
            val contentRange = connection.getHeaderField("Content-Range") // e.g., "bytes 12345-999999/1000000"
            val contentLength = connection.getHeaderField("Content-Length")?.toLongOrNull()

            if (contentRange != null) {
                try {
                    // Parses a header like "bytes 12345-999999/1000000" into start 12345 and total
                    // 1000000. A "*" total fails toLongOrNull, so the expected size is kept.
                    val startStr = contentRange.substringAfter(' ').substringBefore('/').substringBefore('-')
                    val startByte = startStr.toLongOrNull()
                    val totalSizeStr = contentRange.substringAfter('/')
                    val totalSize = totalSizeStr.toLongOrNull()
                    if (totalSize != null && totalSize > 0) {
                        totalBytes = totalSize
                    }
                    
                    // Sync downloadedBytes with where server actually started us
                    // or truncate local file if we're ahead of server
                    if (startByte != null && startByte >= 0) {
                        // The write position below comes from downloadedBytes, so the local file
                        // is cut to the server's start offset. Otherwise the received bytes would
                        // land at the wrong place.
                        if (startByte != downloadedBytes) {
                            Log.w("ModelDownloader", "Server resumed at $startByte but local file is $downloadedBytes. Truncating to $startByte.")
                            if (modelFile.exists()) {
                                RandomAccessFile(modelFile, "rw").use { raf ->
                                    raf.setLength(startByte)
                                }
                            }
                            downloadedBytes = startByte
                        }
                    }
                } catch (_: Exception) { }
            } else if (contentLength != null && contentLength > 0) {
                // On a resumed 206 without Content-Range, Content-Length covers only the remaining bytes
                totalBytes = if (downloadedBytes > 0 && responseCode == 206) downloadedBytes + contentLength else contentLength
            }
        } catch (_: Exception) { }

        // If the server sent a 200 OK but we asked for a range, we are restarting
        if (downloadedBytes > 0 && responseCode == 200) {
            // Server ignored our Range request. Restart.
            Log.w("ModelDownloader", "Server ignored Range header. Restarting full download and overwriting partial file.")
            // A 200 reply to a ranged request carries the body from byte 0, so the partial file is
            // recreated empty and progress restarts at zero.
            if (modelFile.exists()) modelFile.delete()
            modelFile.parentFile?.mkdirs()
            modelFile.createNewFile()
            downloadedBytes = 0L
            emit(DownloadStatus(0L, if (totalBytes > 0L) totalBytes else 0L, 0))
        }

        Log.i("ModelDownloader", "Connected. HTTP ${responseCode}, final URL: ${connection.url}, total=$totalBytes")

        var lastProgressUpdate = System.currentTimeMillis()
        var lastBytes = downloadedBytes

        try {
            connection.inputStream.use { input ->
                val raf = RandomAccessFile(modelFile, "rw")
                raf.use {
                    // After any truncation or restart, downloadedBytes matches the file length, so
                    // writing continues exactly where the server resumed.
                    it.seek(downloadedBytes) // Move to the end of the file to append/write from there
                    val buffer = ByteArray(8 * 1024)
                    var bytesRead: Int
                    
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        it.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        
                        // Emit progress with speed info
                        val now = System.currentTimeMillis()
                        val elapsed = now - lastProgressUpdate
                        // At 5 MB downloaded, progress is emitted after more than 250 ms. Past 10
                        // MB, it waits more than 1000 ms.
                        if (if (downloadedBytes < 10_000_000L) elapsed > 250 else elapsed > 1000) { // Every 250ms below 10 MB, then every second
                            val bytesInInterval = downloadedBytes - lastBytes
                            // For example, 2,000,000 bytes in 500 ms gives 4,000,000 B/s.
                            val speedBps = if (elapsed > 0) (bytesInInterval * 1000L) / elapsed else 0L
                            emit(DownloadStatus(downloadedBytes, if (totalBytes > 0L) totalBytes else 0L, speedBps))
                            Log.d("ModelDownloader", "Progress ${downloadedBytes}/${totalBytes} bytes. Speed ${speedBps} B/s")
                            lastProgressUpdate = now
                            lastBytes = downloadedBytes
                        }

                        // Sanity check for expected total
                        if (totalBytes > 0 && downloadedBytes >= totalBytes) {
                            emit(DownloadStatus(downloadedBytes, totalBytes, downloadedBytes - lastBytes))
                            Log.d("ModelDownloader", "Final progress ${downloadedBytes}/${totalBytes} bytes.")
                            break
                        }
                    }
                    // Final progress update after successful completion
                    val finalTotal = if (totalBytes > 0) maxOf(totalBytes, downloadedBytes) else downloadedBytes
                    emit(DownloadStatus(downloadedBytes, finalTotal, 0))
                    Log.d("ModelDownloader", "Download completed naturally. Final progress ${downloadedBytes}/${finalTotal} bytes.")
                }
            }
        } catch (e: Exception) {
            Log.e("ModelDownloader", "Download error for ${model.name}: ${e.message}", e)
            // The failure is rethrown to the collector. Only the connection is closed, so the
            // partial file stays and the next call resumes from its length.
            throw e
        } finally {
            connection.disconnect()
        }

        Log.i("ModelDownloader", "Finished downloading ${model.name}. Total bytes written: $downloadedBytes")
    }

    /**
     * Opens the URL with the token and, when rangeStart is given, a Range request from that
     * byte. Redirects are followed by hand, as HttpURLConnection won't cross hosts by itself.
     */
    fun openConnectionWithAuthRedirects(url: String, rangeStart: Long? = null): HttpURLConnection {
        var target = url
        repeat(MAX_REDIRECTS) {
            val connection = URL(target).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            hfToken()?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (rangeStart != null) connection.setRequestProperty("Range", "bytes=$rangeStart-")
            if (connection.responseCode !in 300..399) return connection
            val location = checkNotNull(connection.getHeaderField("Location")) { "Redirect without a location from $target" }
            connection.disconnect()
            target = URL(URL(target), location).toString()
        }
        throw IllegalStateException("Too many redirects for $url")
    }

    /**
     * Whether a complete-looking file is a model of its format: a GGUF file starts with its magic
     * bytes; other formats only need content.
     */
    fun isModelFileValid(file: File, modelFormat: String): Boolean {
        if (file.length() == 0L) return false
        if (modelFormat != "gguf") return true
        return file.inputStream().use { String(it.readNBytes(4), Charsets.US_ASCII) == "GGUF" }
    }

    fun downloadOnnxModel(model: LLMModel): Flow<DownloadStatus> = downloadModelFiles(model)

    fun downloadGgufMultiFile(model: LLMModel): Flow<DownloadStatus> = downloadModelFiles(model)

    /**
     * A zip of the model's files, unpacked into filesDir/sd_models/<name> where the image
     * generator looks; the zip is removed afterwards.
     */
    fun downloadStableDiffusionModel(model: LLMModel): Flow<DownloadStatus> = flow {
        val zipFile = File(context.cacheDir, "${model.name.replace(" ", "_")}.zip")
        var done = zipFile.length()
        downloadFile(model.url, zipFile) { bytes ->
            done += bytes
            emit(DownloadStatus(done, model.sizeBytes, 0))
        }
        val targetDir = File(File(context.filesDir, "sd_models"), model.name.replace(" ", "_"))
        targetDir.deleteRecursively()
        targetDir.mkdirs()
        val extracted = coroutineScope { trackExtraction(this, model, AtomicReference(0f), zipFile, targetDir) }
        zipFile.delete()
        check(extracted) { "Could not extract ${model.name}" }
        emit(DownloadStatus(model.sizeBytes, model.sizeBytes, 0))
    }

    /**
     * The main file and each additional one, side by side in the model's folder.
     */
    private fun downloadModelFiles(model: LLMModel): Flow<DownloadStatus> = flow {
        val mainFile = File(File(context.filesDir, "models"), localFileName(model))
        val files = listOf(model.url to mainFile) + model.additionalFiles.map { it to mainFile.resolveSibling(it.substringBefore('?').substringAfterLast('/')) }
        var done = files.sumOf { it.second.length() }
        for ((url, file) in files) {
            downloadFile(url, file) { bytes ->
                done += bytes
                emit(DownloadStatus(done, model.sizeBytes, 0))
            }
        }
        emit(DownloadStatus(done, maxOf(done, model.sizeBytes), 0))
    }

    /**
     * Fetches one file, resuming from its length. A 416 means it is complete; a 200 to a ranged
     * request starts it over. onBytes hears each chunk's size; a restart reports minus the bytes
     * it drops.
     */
    private suspend fun FlowCollector<DownloadStatus>.downloadFile(url: String, file: File, onBytes: suspend FlowCollector<DownloadStatus>.(Long) -> Unit) {
        file.parentFile?.mkdirs()
        val existing = file.length()
        val connection = openConnectionWithAuthRedirects(url, if (existing > 0) existing else null)
        try {
            val code = connection.responseCode
            if (code == 416) return
            check(code in 200..299) { "Download failed with HTTP $code at ${connection.url}" }
            val start = if (code == 206) existing else 0L
            if (start == 0L && existing > 0) onBytes(-existing)
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(start)
                out.seek(start)
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        out.write(buffer, 0, read)
                        onBytes(read.toLong())
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val MAX_REDIRECTS = 10
    }
}
