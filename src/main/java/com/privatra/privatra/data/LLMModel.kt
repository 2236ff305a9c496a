package com.privatra.privatra.data

import android.content.Context
import java.io.File

/**
 * A model the app offers or the user imported, with its download state. modelFormat picks the
 * engine ("task", "litertlm", "gguf", "qnn_npu", "onnx", "image_generator"); additionalFiles are
 * the URLs of files that must sit beside the main one.
 */
data class LLMModel(
    val name: String,
    val url: String,
    val sizeBytes: Long,
    val modelFormat: String,
    val category: String = "text",
    val additionalFiles: List<String> = emptyList(),
    val supportsVision: Boolean = false,
    val supportsAudio: Boolean = false,
    val isDownloaded: Boolean = false,
    val isDownloading: Boolean = false,
    val isPaused: Boolean = false,
    val isExtracting: Boolean = false,
    val downloadProgress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val downloadSpeedBytesPerSec: Long? = null,
    val totalSizeBytes: Long = 0L,
    val downloadedSizeBytes: Long = 0L
)

/**
 * The main file's name under filesDir/models: its name in the URL. A multi-file model keeps its
 * files together in a folder named after the model, so that files of the same name don't clash.
 */
fun localFileName(model: LLMModel): String {
    val urlName = model.url.substringBefore('?').substringAfterLast('/')
    return if (model.additionalFiles.isEmpty()) urlName else "${model.name.replace(" ", "_")}/$urlName"
}

@JvmName("localFileNameOf")
fun LLMModel.localFileName(): String = localFileName(this)

/**
 * Where the model's main file lies once downloaded.
 */
fun LLMModel.modelFile(context: Context): File = File(File(context.filesDir, "models"), localFileName(this))
