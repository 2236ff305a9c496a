/*
 * Runs greedy text generation on a loaded ONNX model, optionally conditioned on one image. load
 * must run first: it opens the session and tokenizer and reads the EOS id and image size, and
 * unload closes the session again. Both public stream functions end in decode, which re-runs the
 * whole token sequence at each step, picks the top-scoring next token, and passes newly decoded
 * text to a callback that the callbackFlow wrappers send downstream. The session, environment,
 * tokenizer, EOS id, token limit and image size are mutable fields shared by every call.
 */
package com.privatra.privatra.inference

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privatra.privatra.data.LLMModel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

class OnnxInferenceService {

    /**
     * With images, only the first bitmap reaches decode; without images, the plain stream is
     * collected and relayed.
     */
    fun generateResponseStreamWithSession(
        prompt: String,
        model: LLMModel,
        images: List<Bitmap> = emptyList()
    ): Flow<String> = callbackFlow {
        val useVision = images.isNotEmpty()
        var enhancedPrompt = prompt

        // Runs generation and forwards every produced token into the flow
        val generatorJob = launch {
            try {
                if (useVision) {
                    runGenerationWithVision(enhancedPrompt, model, images) { token ->
                        send(token)
                    }
                } else {
                    generateResponseStream(enhancedPrompt, model).collect { token ->
                        send(token)
                    }
                }
                // Normal completion closes the channel so collection ends, and close(e) rethrows
                // the failure to the collector.
                close()
            } catch (e: Exception) {
                Log.e(TAG, "Generation error", e)
                close(e)
            }
        }

        // Keeps the producer open until the channel closes; a cancelled collector cancels
        // generatorJob, which decode notices at ensureActive.
        awaitClose { generatorJob.cancel() }
    }

    /**
     * Returns null for a missing file, so load falls back to its defaults; malformed JSON throws
     * out of Gson.
     */
    private fun loadModelInternal(configFile: File): Map<String, Any>? {
        if (!configFile.exists()) return null
        val config = Gson().fromJson<Map<String, Any>>(configFile.readText(), object : TypeToken<Map<String, Any>>() {}.type)
        return config
    }

    /**
     * Greedy choice: the index of the largest value, e.g. [0.1, 0.7, 0.2] gives 1; ties keep the
     * earlier index because the sort is stable, and an empty list gives 0.
     */
    private fun sampleToken(probs: List<Float>): Int {
        // Token indices ordered from most to least probable
        val sortedIndices = probs.indices.sortedByDescending { probs[it] }
        return sortedIndices.firstOrNull() ?: 0
    }

    private var environment: OrtEnvironment? = null
    private var session: OrtSession? = null
    private var tokenizer: OnnxTokenizer? = null
    private var eosTokenId = 0L
    /**
     * Upper bound on decode steps per answer.
     */
    private var maxTokens = 512
    /**
     * Side length of the square image fed as pixel_values.
     */
    private var imageSize = 224

    /**
     * Opens the model's folder: the .onnx file, its tokenizer.json, and an optional config.json
     * whose eos_token_id and image_size override the tokenizer's and the default.
     */
    fun load(modelFile: File, maxTokens: Int) {
        // Closes any previous session before it is replaced.
        unload()
        val env = OrtEnvironment.getEnvironment()
        session = env.createSession(modelFile.path, OrtSession.SessionOptions())
        environment = env
        val loadedTokenizer = OnnxTokenizer(File(modelFile.parentFile, "tokenizer.json"))
        tokenizer = loadedTokenizer
        val config = loadModelInternal(File(modelFile.parentFile, "config.json"))
        // Gson reads JSON numbers as Double, hence the Number cast; a non-numeric eos_token_id
        // falls back to the tokenizer's id.
        eosTokenId = (config?.get("eos_token_id") as? Number)?.toLong() ?: loadedTokenizer.eosTokenId
        imageSize = (config?.get("image_size") as? Number)?.toInt() ?: 224
        this.maxTokens = maxTokens
    }

    fun unload() {
        session?.close()
        session = null
        tokenizer = null
    }

    /**
     * send suspends until the collector takes each chunk; after decode returns, close() lets
     * awaitClose finish at once.
     */
    fun generateResponseStream(prompt: String, model: LLMModel): Flow<String> = callbackFlow {
        decode(prompt, null) { token -> send(token) }
        close()
        awaitClose { }
    }

    private suspend fun runGenerationWithVision(prompt: String, model: LLMModel, images: List<Bitmap>, onToken: suspend (String) -> Unit) {
        decode(prompt, images.first(), onToken)
    }

    /**
     * Greedy decoding without a cache: each step runs the whole sequence and takes the last
     * position's logits. A vision model also takes the image as pixel_values (RGB, 0..1, NCHW).
     */
    private suspend fun decode(prompt: String, image: Bitmap?, onToken: suspend (String) -> Unit) {
        // Throws IllegalStateException when generation starts before load.
        val currentSession = checkNotNull(session) { "No ONNX model is loaded" }
        val env = checkNotNull(environment)
        val currentTokenizer = checkNotNull(tokenizer)
        val ids = currentTokenizer.encode(prompt).toMutableList()
        val generated = mutableListOf<Int>()
        var emitted = ""
        // Built once and reused at every step, then closed in the finally block.
        val pixels = image?.let { pixelValues(env, it) }
        try {
            // At most maxTokens tokens are produced; zero produces nothing.
            repeat(maxTokens) {
                currentCoroutineContext().ensureActive()
                val inputs = mutableMapOf<String, OnnxTensor>()
                // A batch of one; the length grows by one per step, so each run costs more than
                // the last.
                val shape = longArrayOf(1, ids.size.toLong())
                inputs["input_ids"] = OnnxTensor.createTensor(env, LongBuffer.wrap(ids.toLongArray()), shape)
                // A mask of all ones is added only when the model declares that input.
                if ("attention_mask" in currentSession.inputNames) {
                    inputs["attention_mask"] = OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(ids.size) { 1L }), shape)
                }
                if (pixels != null && "pixel_values" in currentSession.inputNames) inputs["pixel_values"] = pixels
                val next = currentSession.run(inputs).use { result ->
                    @Suppress("UNCHECKED_CAST")
                    val logits = (result[0].value as Array<Array<FloatArray>>)[0].last()
                    sampleToken(logits.toList())
                }
                // Per-step tensors are freed here, but the image tensor is kept for the next step.
                inputs.filterKeys { it != "pixel_values" }.values.forEach { it.close() }
                // The EOS token is neither stored nor emitted, and returning still runs the
                // finally block.
                if (next.toLong() == eosTokenId) return
                ids.add(next.toLong())
                generated.add(next)
                // Decoding the whole answer each time keeps characters that span tokens intact.
                val text = currentTokenizer.decode(generated)
                // Only growth of the previous text is sent: emitted "caf" and text "café" sends
                // "é"; shorter or diverging text waits until a later step extends it.
                if (text.length > emitted.length && text.startsWith(emitted)) {
                    onToken(text.substring(emitted.length))
                    emitted = text
                }
            }
        } finally {
            pixels?.close()
        }
    }

    /**
     * Scales to a square without keeping the aspect ratio and ignores alpha; for example, a red
     * value of 255 becomes 1.0 in the first plane.
     */
    private fun pixelValues(env: OrtEnvironment, image: Bitmap): OnnxTensor {
        val scaled = Bitmap.createScaledBitmap(image, imageSize, imageSize, true)
        val plane = imageSize * imageSize
        val values = FloatArray(3 * plane)
        for (y in 0 until imageSize) for (x in 0 until imageSize) {
            val pixel = scaled.getPixel(x, y)
            // Same offset in each plane: red at 0, green at plane, blue at 2 * plane.
            val i = y * imageSize + x
            values[i] = ((pixel shr 16) and 0xFF) / 255f
            values[plane + i] = ((pixel shr 8) and 0xFF) / 255f
            values[2 * plane + i] = (pixel and 0xFF) / 255f
        }
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(values), longArrayOf(1, 3, imageSize.toLong(), imageSize.toLong()))
    }

    private companion object {
        const val TAG = "OnnxInference"
    }
}
