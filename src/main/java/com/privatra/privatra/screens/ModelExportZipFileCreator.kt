package com.privatra.privatra.screens

import android.content.Context
import com.privatra.privatra.data.LLMModel
import java.io.File

/** Builds the export zip of [model]'s [files] in the app cache directory. */
internal class ModelExportZipFileCreator(
    private val context: Context,
    private val model: LLMModel,
    private val files: List<File>,
) {
    /**
     * The system may delete files in cacheDir when storage runs low.
     */
    fun create(): File =
        createModelExportZip(context.cacheDir, model.name, files)
}
