/*
 * Test helpers that put catalog models on disk: placeModel writes the file a download would leave,
 * and writeTinyOnnxModel builds a working ONNX model plus its tokenizer files from a
 * token-to-next-token map. The ONNX bytes are assembled by hand as nested protobuf messages, each
 * inner message encoded first and then written into its parent as bytes.
 */
package com.privatra.privatra

import android.content.Context
import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.data.modelFile
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Puts the catalog's model of a format on the device, as a download would.
 */
fun placeModel(context: Context, format: String): LLMModel {
    // first throws if the catalog has no model of this format.
    val model = ModelCatalog.models.first { it.modelFormat == format }
    val file = model.modelFile(context)
    file.parentFile!!.mkdirs()
    // Other formats get only a short text body naming the model.
    if (format == "onnx") writeTinyOnnxModel(file) else file.writeText("weights of ${model.name}")
    return model
}

/**
 * A real ONNX model of one Gather: each token's logits are a row of W, so the model always
 * continues a token with the next one in a chain. By default, after "assistant:" it writes
 * " Hi there" and then the end token.
 */
fun writeTinyOnnxModel(file: java.io.File, next: Map<Int, Int> = mapOf(0 to 1, 1 to 6, 6 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 5)) {
    val vocab = listOf("user:", "Ġhello", "assistant:", "ĠHi", "Ġthere", "</s>", "<0x0A>", "<end_of_turn>")
    val size = vocab.size
    val weights = ByteBuffer.allocate(4 * size * size).order(ByteOrder.LITTLE_ENDIAN)
    // A row-major size×size float matrix: row r has a single 1 at column next[r], and a token
    // missing from the map, such as 7 by default, gets an all-zero row. With the default map, 2
    // leads to 3, 3 to 4 and 4 to 5.
    for (row in 0 until size) for (col in 0 until size) weights.putFloat(if (next[row] == col) 1f else 0f)

    fun message(build: CodedOutputStream.() -> Unit): ByteString {
        val out = ByteArrayOutputStream()
        CodedOutputStream.newInstance(out).apply(build).flush()
        return ByteString.copyFrom(out.toByteArray())
    }
    fun dim(value: Long?, param: String?) = message { if (value != null) writeInt64(1, value) else writeString(2, param) }
    fun valueInfo(name: String, elemType: Int, dims: List<ByteString>) = message {
        writeString(1, name)
        writeBytes(2, message { writeBytes(1, message { writeInt32(1, elemType); writeBytes(2, message { dims.forEach { writeBytes(1, it) } }) }) })
    }
    val graph = message {
        writeBytes(1, message { writeString(1, "W"); writeString(1, "input_ids"); writeString(2, "logits"); writeString(4, "Gather") })
        writeString(2, "tiny")
        writeBytes(5, message { writeInt64(1, size.toLong()); writeInt64(1, size.toLong()); writeInt32(2, 1); writeString(8, "W"); writeBytes(9, ByteString.copyFrom(weights.array())) })
        writeBytes(11, valueInfo("input_ids", 7, listOf(dim(1, null), dim(null, "seq"))))
        // Logits share the input's batch of 1 and symbolic seq length, with one score per
        // vocabulary entry.
        writeBytes(12, valueInfo("logits", 1, listOf(dim(1, null), dim(null, "seq"), dim(size.toLong(), null))))
    }
    file.writeBytes(message {
        writeInt64(1, 8)
        writeBytes(7, graph)
        writeBytes(8, message { writeString(1, ""); writeInt64(2, 13) })
    }.toByteArray())
    // Each token is keyed by its list index, so the JSON ids match the matrix rows; id 5 is also
    // the added end token named in the config.
    val vocabJson = vocab.withIndex().joinToString(",") { (i, token) -> "\"$token\": $i" }
    file.resolveSibling("tokenizer.json").writeText("""{"model": {"vocab": {$vocabJson}}, "added_tokens": [{"id": 5, "content": "</s>"}]}""")
    file.resolveSibling("tokenizer_config.json").writeText("""{"eos_token": "</s>"}""")
}
