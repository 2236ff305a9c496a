package com.privatra.privatra.viewmodels

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream

internal class ImageCopyTask(
    private val context: Context,
    private val sourceUri: Uri
) {
    /**
     * Returns a file Uri for the copy, or sourceUri itself when the stream can't be opened or the
     * copy throws.
     */
    suspend fun copyImageToInternalStorage(): Uri {
        return try {
            // Open input stream from source URI
            val inputStream = context.contentResolver.openInputStream(sourceUri)
            if (inputStream == null) {
                Log.w("ChatViewModel", "Failed to open input stream for URI: $sourceUri")
                return sourceUri
            }
            
            // Create "images" directory in internal storage
            val imagesDir = File(context.filesDir, "images")
            if (!imagesDir.exists()) {
                // The mkdirs result is unchecked; if it fails, FileOutputStream throws and the
                // catch returns sourceUri.
                imagesDir.mkdirs()
            }
            
            // Generate unique filename for the image
            val filename = "image_${System.currentTimeMillis()}.jpg"
            val destinationFile = File(imagesDir, filename)
            
            // Copy the image file to internal storage
            inputStream.use { input ->
                FileOutputStream(destinationFile).use { output ->
                    input.copyTo(output)
                }
            }
            
            Log.d("ChatViewModel", "Copied image to: ${destinationFile.absolutePath}")
            
            // Return Uri pointing to the copied file
            Uri.fromFile(destinationFile)
            
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to copy image to internal storage", e)
            // Fallback: return original URI if copy fails
            sourceUri
        }
    }
}
