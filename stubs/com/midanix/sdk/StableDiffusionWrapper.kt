// Stand-in for the on-device engine SDK com.midanix.sdk's Stable Diffusion plugin (native code).
// build() refuses a model directory that is missing or empty; generate() draws a picture computed
// from the prompt and seed (its colours and stripes), the iterations (how smooth it is) and the
// input image, which shows through as much as the denoise strength leaves of it.
package com.midanix.sdk

import android.graphics.Bitmap
import com.midanix.sdk.bean.PluginIdValue
import java.io.File

class SdCreateInput(val modelPath: String, val pluginId: String, val device: String)

class SdGenerateInput(val prompt: String, val steps: Int, val seed: Int, val inputImage: Bitmap?, val denoiseStrength: Float)

class StableDiffusionWrapper private constructor(private val size: Int) {
    class Builder internal constructor() {
        private var input: SdCreateInput? = null

        fun sdCreateInput(input: SdCreateInput): Builder = apply { this.input = input }

        fun build(): Result<StableDiffusionWrapper> = runCatching {
            val input = checkNotNull(input) { "sdCreateInput is required" }
            check(input.pluginId == PluginIdValue.STABLE_DIFFUSION.value) { "Not a Stable Diffusion plugin: ${input.pluginId}" }
            check(File(input.modelPath).listFiles()?.isNotEmpty() == true) { "Model directory not found or empty: ${input.modelPath}" }
            StableDiffusionWrapper(64)
        }
    }

    fun generate(input: SdGenerateInput): Result<Bitmap> = runCatching {
        val base = (input.prompt.hashCode() * 31 + input.seed)
        val stripe = 2 + Math.floorMod(base, 14)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val source = input.inputImage?.let { Bitmap.createScaledBitmap(it, size, size, true) }
        val keep = 1f - input.denoiseStrength.coerceIn(0f, 1f)
        for (y in 0 until size) for (x in 0 until size) {
            // More steps give wider, smoother bands.
            val band = ((x + y * stripe) / input.steps.coerceAtLeast(1)) % 2
            var color = if (band == 0) base or 0xFF000000.toInt() else base.inv() or 0xFF000000.toInt()
            if (source != null) color = mix(color, source.getPixel(x, y), keep)
            bitmap.setPixel(x, y, color)
        }
        bitmap
    }

    fun close() {}

    private fun mix(a: Int, b: Int, share: Float): Int {
        fun channel(shift: Int) = (((a shr shift) and 0xFF) * (1 - share) + ((b shr shift) and 0xFF) * share).toInt() shl shift
        return 0xFF000000.toInt() or channel(16) or channel(8) or channel(0)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
