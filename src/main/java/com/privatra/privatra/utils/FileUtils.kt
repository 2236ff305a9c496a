package com.privatra.privatra.utils

import android.net.Uri

object FileUtils {
    /**
     * What the app knows of a picked file: type is its MIME type.
     */
    data class FileInfo(val uri: Uri, val name: String, val type: String, val size: Long)
}
