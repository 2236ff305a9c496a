package com.privatra.privatra.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

object FileUtils {
    /**
     * What the app knows of a picked file: type is its MIME type.
     */
    data class FileInfo(val uri: Uri, val name: String, val type: String, val size: Long)

    // Types whose text can be read as it is.
    private val textTypes = setOf("application/json", "application/xml", "application/javascript", "application/x-yaml")

    /**
     * Name, type and size of a content or file Uri; null when it can't be read. A type the
     * provider doesn't give is guessed from the name.
     */
    fun getFileInfo(context: Context, uri: Uri): FileInfo? {
        var name: String? = null
        var size = -1L
        if (uri.scheme == "file") {
            val file = File(uri.path ?: return null)
            if (!file.isFile) return null
            name = file.name
            size = file.length()
        } else {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                    size = if (cursor.isNull(1)) -1L else cursor.getLong(1)
                }
            }
        }
        val fileName = name ?: uri.lastPathSegment ?: return null
        val type = context.contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        return FileInfo(uri, fileName, type, size)
    }

    fun isFileTypeSupportedForMemory(type: String): Boolean = type.startsWith("text/") || type in textTypes

    /**
     * The file's text, or null when its type isn't a text type or it can't be read.
     */
    fun extractTextContent(context: Context, uri: Uri, type: String): String? {
        if (!isFileTypeSupportedForMemory(type)) return null
        return try {
            context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
        } catch (e: Exception) {
            null
        }
    }
}
