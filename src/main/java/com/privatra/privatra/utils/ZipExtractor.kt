package com.privatra.privatra.utils

import java.io.File
import java.util.zip.ZipFile

object ZipExtractor {
    /**
     * Unpacks the zip into targetDir, reporting the share of entries done. Returns false when
     * the zip can't be read, or an entry would land outside targetDir.
     */
    fun extractZip(zipFile: File, targetDir: File, onProgress: (Float) -> Unit): Boolean = try {
        val base = targetDir.canonicalFile
        ZipFile(zipFile).use { zip ->
            val entries = zip.entries().toList()
            entries.forEachIndexed { i, entry ->
                val out = File(base, entry.name).canonicalFile
                if (!out.path.startsWith(base.path + File.separator)) return false
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
                onProgress((i + 1).toFloat() / entries.size)
            }
        }
        true
    } catch (e: Exception) {
        false
    }
}
