package com.privatra.privatra.imagegen

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.midanix.sdk.SdCreateInput
import com.midanix.sdk.SdGenerateInput
import com.midanix.sdk.StableDiffusionWrapper
import com.midanix.sdk.bean.PluginIdValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An image model on the device: a folder of its files.
 */
data class ModelInfo(val name: String, val path: String) {
    companion object {
        /**
         * The Stable Diffusion folders under filesDir/sd_models, and the image generator's bins.
         */
        fun downloaded(context: Context): List<ModelInfo> {
            val sd = File(context.filesDir, "sd_models").listFiles { file -> file.isDirectory }.orEmpty().sortedBy { it.name }
            val bins = File(context.filesDir, "image_generator/bins").takeIf { it.listFiles()?.isNotEmpty() == true }
            return (sd + listOfNotNull(bins)).map { ModelInfo(if (it == bins) "Image Generator" else it.name.replace("_", " "), it.path) }
        }
    }
}

/**
 * Runs an image model through the engine SDK's Stable Diffusion plugin.
 */
class ImageGeneratorHelper(private val context: Context) {
    private var engine: StableDiffusionWrapper? = null

    /**
     * Loads the model; false when it can't be loaded.
     */
    suspend fun initialize(modelPath: String, useGpu: Boolean): Boolean = withContext(Dispatchers.IO) {
        close()
        StableDiffusionWrapper.builder()
            .sdCreateInput(SdCreateInput(modelPath, PluginIdValue.STABLE_DIFFUSION.value, if (useGpu) "gpu" else "cpu"))
            .build()
            .onFailure { Log.w(TAG, "Image model failed to load: ${it.message}") }
            .onSuccess { engine = it }
            .isSuccess
    }

    /**
     * One image from the prompt; with an input image, the image is changed into it as far as
     * denoiseStrength goes. Null when the engine produced nothing.
     */
    suspend fun generateImage(
        prompt: String,
        iterations: Int,
        seed: Int,
        inputImage: Bitmap? = null,
        denoiseStrength: Float = DEFAULT_DENOISE_STRENGTH,
        useGpu: Boolean
    ): Bitmap? = withContext(Dispatchers.Default) {
        val loaded = checkNotNull(engine) { "No image model is loaded" }
        loaded.generate(SdGenerateInput(prompt, iterations, seed, inputImage, denoiseStrength)).getOrNull()
    }

    fun saveImageToGallery(bitmap: Bitmap, title: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${title.replace(" ", "_")}_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        return try {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.also { uri ->
                context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Saving the image failed: ${e.message}")
            null
        }
    }

    fun close() {
        engine?.close()
        engine = null
    }

    companion object {
        private const val TAG = "ImageGeneratorHelper"
        const val DEFAULT_DENOISE_STRENGTH = 0.6f
    }
}
