/*
 * Downloads an image generator model into filesDir/image_generator/bins, driven by a JSON manifest
 * fetched from the model URL. The manifest's "files" array names each file, fetched from
 * "base_url" or else from the manifest's own directory, and every name must resolve inside the
 * bins directory. Lengths already on disk are summed first so progress continues from them, then
 * files are fetched one by one, continuing partial ones from their current length. Progress is
 * emitted as DownloadStatus roughly every 500 ms, with one final status at the end; any failure is
 * logged and rethrown, ending the flow.
 */
package com.privatra.privatra.data

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

/**
 * Canonical paths resolve ".." and symlinks, so a name like "../x" lands outside the base and is
 * rejected. The separator suffix also rejects a sibling such as "bins2/x" and a name that resolves
 * to the base itself. The returned File is built from the unresolved name.
 */
private fun resolveManifestFile(baseDir: File, fileName: String): File {
    val base = baseDir.canonicalFile
    val target = File(base, fileName).canonicalFile
    if (!target.path.startsWith(base.path + File.separator)) {
        throw SecurityException("Invalid file name in manifest: $fileName")
    }
    return File(baseDir, fileName)
}

/**
 * Download an image generator model whose files are listed in a JSON manifest.
 * Files already present are resumed with a Range request where possible.
 */
fun ModelDownloader.downloadImageGeneratorModel(model: LLMModel): Flow<DownloadStatus> = flow {
    Log.i("ModelDownloader", "Downloading image generator model: ${model.name}")
    
    val baseDir = File(context.filesDir, "image_generator/bins")
    if (!baseDir.exists()) {
        baseDir.mkdirs()
        Log.d("ModelDownloader", "Created directory: ${baseDir.absolutePath}")
    }
    
    val manifestUrl = model.url
    
    Log.d("ModelDownloader", "Downloading manifest from: $manifestUrl")
    
    // Download manifest
    val manifestConnection = openConnectionWithAuthRedirects(manifestUrl)
    val manifestContent = manifestConnection.inputStream.bufferedReader().use { it.readText() }
    manifestConnection.disconnect()
    
    val manifest = JSONObject(manifestContent)
    val files = manifest.getJSONArray("files")
    val baseUrl = manifest.optString("base_url", manifestUrl.substringBeforeLast("/") + "/")
    
    val totalFiles = files.length()
    Log.i("ModelDownloader", "Manifest loaded: $totalFiles files to download")
    
    var totalDownloaded = 0L
    
    // First pass: count the bytes of files that already exist
    for (i in 0 until totalFiles) {
        val fileName = files.getString(i)
        val bin = resolveManifestFile(baseDir, fileName)
        if (bin.exists()) {
            totalDownloaded += bin.length()
        }
    }
    
    Log.i("ModelDownloader", "Starting to download remaining files... (total existing length: ${totalDownloaded})")
    
    val expectedTotalSize = model.sizeBytes
    var lastProgressUpdate = System.currentTimeMillis()
    var bytesSinceLastUpdate = 0L
    var downloadedFiles = 0
    
    for (idx in 0 until totalFiles) {
        val fileName = files.getString(idx)
        val binFile = resolveManifestFile(baseDir, fileName)
        val existingSize = if (binFile.exists()) binFile.length() else 0L
        
        Log.d("ModelDownloader", "Downloading ($idx/$totalFiles): $fileName")
        
        val fileUrl = baseUrl + fileName
        var alreadyCompleted = false
        
        // Use authenticated connection that follows redirects
        val conn = if (existingSize > 0) {
            // A non-zero length is passed so the transfer continues after the bytes already
            // stored.
            openConnectionWithAuthRedirects(fileUrl, existingSize)
        } else {
            openConnectionWithAuthRedirects(fileUrl, null)
        }
        
        try {
            val responseCode = conn.responseCode
            // The server found nothing past the stored length, so the file is counted as done and
            // no bytes are written.
            if (responseCode == 416) {
                // file already complete
                alreadyCompleted = true
                downloadedFiles++
                Log.d("ModelDownloader", "File $fileName already complete (HTTP 416).")
            } else if (responseCode !in 200..299 && responseCode != 206) {
                throw RuntimeException("Download failed for $fileName with HTTP $responseCode")
            }
            
            // If server doesn't support Range and returns 200 but we tried a resume, avoid duplicating
            // content by restarting the file from scratch.
            if (responseCode == HttpURLConnection.HTTP_OK && existingSize > 0) {
                Log.w("ModelDownloader", "Server ignored Range. Restarting full download for $fileName.")
                // adjust total downloaded not to double count
                totalDownloaded -= existingSize
                if (binFile.exists()) {
                    binFile.delete()
                }
                binFile.createNewFile()
            }
            
            if (!alreadyCompleted) {
                conn.inputStream.use { input ->
                    RandomAccessFile(binFile, "rw").use { raf ->
                        if (!(responseCode == HttpURLConnection.HTTP_OK && existingSize > 0)) {
                            raf.seek(existingSize)
                        } else {
                            raf.seek(0)
                        }
                        
                        val buffer = ByteArray(8 * 1024)
                        var len: Int
                        while (input.read(buffer).also { len = it } != -1) {
                            raf.write(buffer, 0, len)
                            totalDownloaded += len
                            bytesSinceLastUpdate += len
                            
                            // Update progress every 500ms
                            val now = System.currentTimeMillis()
                            val elapsed = now - lastProgressUpdate
                            // Speed is bytes since the last emit over elapsed time: 2,000,000
                            // bytes over 800 ms gives 2,500,000 bytes per second.
                            if (elapsed > 500) {
                                val speedBps = if (elapsed > 0) (bytesSinceLastUpdate * 1000 / elapsed) else 0L
                                emit(DownloadStatus(totalDownloaded, expectedTotalSize, speedBps))
                                lastProgressUpdate = now
                                bytesSinceLastUpdate = 0
                            }
                        }
                    }
                }
                downloadedFiles++
                Log.d("ModelDownloader", "Downloaded ($downloadedFiles/$totalFiles): $fileName (${binFile.length()} bytes)")
            }
        } catch (e: Exception) {
            Log.e("ModelDownloader", "Failed to download $fileName: ${e.message}")
            throw e
        } finally {
            // Runs after a 416, a success or a thrown error, so no connection is left open.
            conn.disconnect()
        }
    }
    
    // Use expected total size or actual downloaded (whichever is valid)
    val finalSize = if (expectedTotalSize > 0L) expectedTotalSize else totalDownloaded
    // A speed of 0 marks this last status, sent once after every file has been handled.
    emit(DownloadStatus(totalDownloaded, finalSize, 0L))
    Log.i("ModelDownloader", "Completed downloading all ${totalFiles} files for ${model.name}. final=${finalSize} downloaded=${totalDownloaded}")
}
