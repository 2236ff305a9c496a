package com.privatra.privatra.screens

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream

/**
 * Copies [source] into [targetUri] via the ContentResolver, closing both
 * streams.
 *
 * Returns the number of bytes written.
 */
internal class ModelExportCopier(
    private val context: Context,
    private val targetUri: Uri,
    private val source: File,
) {
    fun copy(): Long {
        // A null stream from the resolver becomes an exception the caller can report.
        val out = context.contentResolver.openOutputStream(targetUri)
            ?: throw IllegalStateException("Cannot open export destination")
        // Both streams are closed even if copying throws; copyTo's byte count is returned.
        return out.use { os ->
            FileInputStream(source).use { it.copyTo(os) }
        }
    }
}
