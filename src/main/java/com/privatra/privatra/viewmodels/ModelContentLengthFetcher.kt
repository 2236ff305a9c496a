/*
 * Asks the server for a model file's size with a HEAD request and stores that size on the model
 * through updateModel. The request sends the view model's token as a bearer header when one is
 * set. If a partial file already exists under filesDir/models, its length also becomes the
 * downloaded bytes and the progress; otherwise only the total is stored. Any exception leaves the
 * model unchanged.
 */
package com.privatra.privatra.viewmodels

import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.localFileName

internal class ModelContentLengthFetcher(
    private val unknownModel: LLMModel,
    private val viewModel: ModelDownloadViewModel,
) {
    fun fetch() {
        try {
            val connection = java.net.URL(unknownModel.url).openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
            )
            val token = viewModel._hfToken.value
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            // Set timeout to avoid blocking too long
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // Reading this sends the request. It is -1 when the server gives no length, so the
            // check below skips the update.
            val contentLength = connection.contentLengthLong
            connection.disconnect()

            if (contentLength > 0) {
                viewModel.updateModel(unknownModel.name) { model ->
                    val filesDir = java.io.File(viewModel.context.filesDir, "models")
                    val targetFile = java.io.File(filesDir, model.localFileName())

                    if (targetFile.exists()) {
                        val currentSize = targetFile.length()
                        // For 300 MB on disk of a 1,200 MB file this gives 0.25, and coerceIn
                        // keeps a larger file at 1.
                        val progress = (currentSize.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f)

                        model.copy(
                            totalSizeBytes = contentLength,
                            downloadedSizeBytes = currentSize,
                            downloadProgress = progress,
                            totalBytes = contentLength
                        )
                    } else {
                        model.copy(totalSizeBytes = contentLength)
                    }
                }
            }
        } catch (e: Exception) {
            // Fail silently - could not determine size
        }
    }
}
