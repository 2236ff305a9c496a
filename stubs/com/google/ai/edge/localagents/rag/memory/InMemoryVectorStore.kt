// Stand-in for Google AI Edge RAG's vector store (native SQLite code): entries with their
// embeddings in memory, searched by cosine similarity.
package com.google.ai.edge.localagents.rag.memory

import com.google.ai.edge.localagents.rag.retrieval.RetrievalEntity
import com.google.ai.edge.localagents.rag.retrieval.RetrievalRequest
import com.google.ai.edge.localagents.rag.retrieval.RetrievalResponse
import com.google.ai.edge.localagents.rag.retrieval.SemanticDataEntry

class InMemoryVectorStore {
    private val records = mutableListOf<Pair<SemanticDataEntry<String>, List<Float>>>()

    @Synchronized
    fun insert(entry: SemanticDataEntry<String>, embedding: List<Float>) {
        records += entry to embedding
    }

    @Synchronized
    fun removeWhere(predicate: (Map<String, Any>) -> Boolean) {
        records.removeAll { predicate(it.first.metadata) }
    }

    @Synchronized
    fun clear() = records.clear()

    /** The config's topK entries most similar to the query's embedding, at or above its minimum score. */
    @Synchronized
    fun getNearestRecords(request: RetrievalRequest<String>, queryEmbedding: List<Float>): RetrievalResponse<String> =
        RetrievalResponse.create(
            records.map { (entry, embedding) -> RetrievalEntity(entry.data, embedding.zip(queryEmbedding).sumOf { (a, b) -> (a * b).toDouble() }.toFloat(), entry.metadata) }
                .filter { it.score >= request.config.minSimilarityScore }
                .sortedByDescending { it.score }
                .take(request.config.topK)
        )
}
