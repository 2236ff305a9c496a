/*
 * Removes a model's files from app storage, choosing the layout by modelFormat. The two image
 * formats live as a directory under sd_models, while every other model is a single file under
 * models. That file is checked under both its current name and an older .gguf name.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.localFileName
import java.io.File

internal suspend fun ModelDownloadViewModel.deleteModelCoroutine(model: LLMModel) {
    // Only qnn_npu and mnn_cpu are treated as directory models; any other format takes the
    // single-file branch.
    if (model.modelFormat == "qnn_npu" || model.modelFormat == "mnn_cpu") {
        val modelsDir = File(context.filesDir, "sd_models")
        val targetDir = File(modelsDir, model.name.replace(" ", "_"))
        if (targetDir.exists() && targetDir.isDirectory) {
            targetDir.deleteRecursively()
            Log.d("ModelDownloadViewModel", "[deleteModel] Deleted SD model directory: ${targetDir.absolutePath}")
        }
    } else {
        val modelsDir = File(context.filesDir, "models")
        val primaryFile = File(modelsDir, localFileName(model))
        // The legacy name is the model name with spaces as underscores plus .gguf, e.g. "Mini 7B"
        // gives "Mini_7B.gguf". Both names are tried because either may be on disk.
        val legacyFile = File(modelsDir, "${model.name.replace(" ", "_")}.gguf")

        if (primaryFile.exists()) {
            val deleted = primaryFile.delete()
            Log.d("ModelDownloadViewModel", "[deleteModel] Deleted primary file: $deleted, path: ${primaryFile.absolutePath}")
        }
        if (legacyFile.exists()) {
            val legacyDeleted = legacyFile.delete()
            Log.d("ModelDownloadViewModel", "[deleteModel] Deleted legacy file: $legacyDeleted, path: ${legacyFile.absolutePath}")
        }
        Log.d("ModelDownloadViewModel", "[deleteModel] Post-deletion check - Primary exists: ${primaryFile.exists()}, Legacy exists: ${legacyFile.exists()}")
    }
}
