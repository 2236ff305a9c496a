package com.privatra.privatra.data

/**
 * A download's progress; totalBytes is 0 when the size is unknown. While a zip unpacks,
 * isExtracting is set and the byte counts follow the extraction.
 */
data class DownloadStatus(
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val bytesPerSecond: Long,
    val isExtracting: Boolean = false
)
