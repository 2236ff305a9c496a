// Stand-in for Google AI Edge RAG's on-device embedders (native code). It refuses a missing model
// file as the engine does, and embeds text as hashed words salted with the model's file name: texts
// that share words come out similar, and another model gives other vectors.
package com.google.ai.edge.localagents.rag.models

import java.io.File
import kotlin.math.sqrt

class HashedEmbedder(modelPath: String, private val dimensions: Int = 256) {
    private val salt = File(modelPath).name

    init {
        check(File(modelPath).isFile) { "Embedding model not found: $modelPath" }
    }

    fun getEmbeddings(data: EmbedData<String>): List<Float> {
        val vector = FloatArray(dimensions)
        Regex("\\w+").findAll(data.data.lowercase()).forEach { word ->
            vector[Math.floorMod((salt + word.value).hashCode(), dimensions)] += 1f
        }
        val norm = sqrt(vector.sumOf { (it * it).toDouble() }).toFloat().takeIf { it > 0f } ?: 1f
        return vector.map { it / norm }
    }
}
