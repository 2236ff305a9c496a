package com.privatra.privatra.embedding

import android.content.Context
import android.util.Log
import com.google.ai.edge.localagents.rag.memory.InMemoryVectorStore
import com.google.ai.edge.localagents.rag.models.EmbedData
import com.google.ai.edge.localagents.rag.models.HashedEmbedder
import com.google.ai.edge.localagents.rag.retrieval.RetrievalConfig
import com.google.ai.edge.localagents.rag.retrieval.RetrievalRequest
import com.google.ai.edge.localagents.rag.retrieval.SemanticDataEntry
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.data.MemoryChunkEmbedding
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.data.modelFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The memory index: the selected embedding model, and the embedded chunks of every memory
 * document, searched by similarity.
 */
class RagServiceManager(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = InMemoryVectorStore()

    @Volatile
    private var embedder: HashedEmbedder? = null

    /**
     * The name of the model the embeddings come from, null while none is loaded.
     */
    @Volatile
    var embeddingModel: String? = null
        private set

    /**
     * Loads the selected embedding model, when embedding is on and its file is on the device.
     * Another model than the loaded one empties the index, as their embeddings don't compare.
     */
    fun initializeAsync(): Job = scope.launch {
        val preferences = ThemePreferences(context)
        val name = preferences.selectedEmbeddingModel.first()
        val model = ModelCatalog.models.firstOrNull { it.name == name }.takeIf { preferences.embeddingEnabled.first() }
        if (model?.name == embeddingModel && embedder != null) return@launch
        cleanup()
        if (model == null) return@launch
        try {
            embedder = HashedEmbedder(model.modelFile(context).path)
            embeddingModel = model.name
        } catch (e: Exception) {
            Log.w(TAG, "Embedding model unavailable: ${e.message}")
        }
    }

    fun isReady(): Boolean = embedder != null

    fun cleanup() {
        embedder = null
        embeddingModel = null
        store.clear()
    }

    fun embed(text: String, isQuery: Boolean): FloatArray? {
        val task = if (isQuery) EmbedData.TaskType.RETRIEVAL_QUERY else EmbedData.TaskType.RETRIEVAL_DOCUMENT
        return embedder?.getEmbeddings(EmbedData.builder<String>().setData(text).setTask(task).setIsQuery(isQuery).build())?.toFloatArray()
    }

    fun clearGlobalDocuments() = store.clear()

    fun removeGlobalDocumentChunks(docId: String) = store.removeWhere { it[DOC_ID] == docId }

    /**
     * Puts stored chunks into the index with their saved embeddings, in place of what it held of
     * their documents; chunks of another embedding model don't compare with this one's, and stay
     * out.
     */
    fun restoreGlobalDocumentsFromChunks(chunks: List<MemoryChunkEmbedding>) {
        chunks.map { it.docId }.distinct().forEach(::removeGlobalDocumentChunks)
        chunks.filter { it.embeddingModel == embeddingModel }.forEach { chunk ->
            store.insert(SemanticDataEntry.create(chunk.content, mapOf(DOC_ID to chunk.docId)), decode(chunk.embedding).toList())
        }
    }

    /**
     * The stored chunks nearest to the query; none without an embedding model.
     */
    fun search(query: String, topK: Int = 3): List<String> {
        val queryEmbedding = embed(query, isQuery = true) ?: return emptyList()
        val request = RetrievalRequest.create(query, RetrievalConfig.create(topK, MIN_SIMILARITY))
        return store.getNearestRecords(request, queryEmbedding.toList()).entities.map { it.data }
    }

    companion object {
        private const val TAG = "RagServiceManager"
        private const val DOC_ID = "docId"
        // Below this, a chunk shares too little with the query to be of use.
        private const val MIN_SIMILARITY = 0.1f

        /**
         * The application holds the one instance, so every screen searches the same index.
         */
        fun getInstance(context: Context): RagServiceManager = (context.applicationContext as PrivaTraApplication).ragServiceManager

        fun encode(embedding: FloatArray): ByteArray =
            ByteBuffer.allocate(4 * embedding.size).order(ByteOrder.LITTLE_ENDIAN).apply { embedding.forEach { putFloat(it) } }.array()

        fun decode(bytes: ByteArray): FloatArray =
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().let { buffer -> FloatArray(buffer.remaining()).also { buffer.get(it) } }
    }
}
