// Stand-in for Google AI Edge RAG's retrieval types: the config, the entity and the AutoValue
// implementations that the first commit's RetrievalRequest and RetrievalResponse build.
package com.google.ai.edge.localagents.rag.retrieval

import com.google.common.collect.ImmutableList

class RetrievalConfig private constructor(val topK: Int, val minSimilarityScore: Float) {
    companion object {
        @JvmStatic
        fun create(topK: Int, minSimilarityScore: Float) = RetrievalConfig(topK, minSimilarityScore)
    }
}

class RetrievalEntity<T>(val data: T, val score: Float, val metadata: Map<String, Any>)

internal class AutoValue_RetrievalRequest<T> private constructor(private val query: T, private val config: RetrievalConfig) : RetrievalRequest<T>() {
    override fun getQuery(): T = query

    override fun getConfig(): RetrievalConfig = config

    override fun toBuilder(): RetrievalRequest.Builder<T> = Builder<T>().setQuery(query).setConfig(config)

    internal class Builder<T> : RetrievalRequest.Builder<T>() {
        private var query: T? = null
        private var config: RetrievalConfig? = null

        override fun setQuery(query: T): RetrievalRequest.Builder<T> = apply { this.query = query }

        override fun setConfig(config: RetrievalConfig): RetrievalRequest.Builder<T> = apply { this.config = config }

        @Suppress("UNCHECKED_CAST")
        override fun build(): RetrievalRequest<T> = AutoValue_RetrievalRequest(query as T, checkNotNull(config) { "Missing required properties: config" })
    }
}

internal class AutoValue_RetrievalResponse<T> private constructor(private val entities: ImmutableList<RetrievalEntity<T>>) : RetrievalResponse<T>() {
    override fun getEntities(): ImmutableList<RetrievalEntity<T>> = entities

    override fun toBuilder(): RetrievalResponse.Builder<T> = Builder<T>().setEntities(entities)

    internal class Builder<T> : RetrievalResponse.Builder<T>() {
        private var entities: ImmutableList.Builder<RetrievalEntity<T>> = ImmutableList.builder()

        override fun setEntities(entities: ImmutableList<RetrievalEntity<T>>): RetrievalResponse.Builder<T> =
            apply { this.entities = ImmutableList.builder<RetrievalEntity<T>>().addAll(entities) }

        override fun entitiesBuilder(): ImmutableList.Builder<RetrievalEntity<T>> = entities

        override fun build(): RetrievalResponse<T> = AutoValue_RetrievalResponse(entities.build())
    }
}
