// Stand-in for Google AI Edge RAG: the abstract parent of the first commit's
// AutoValue_SemanticDataEntry.
package com.google.ai.edge.localagents.rag.retrieval;

import com.google.common.collect.ImmutableMap;
import java.util.Map;
import java.util.Optional;

public abstract class SemanticDataEntry<T> {
  public static <T> Builder<T> builder() {
    return new AutoValue_SemanticDataEntry.Builder<T>();
  }

  public static <T> SemanticDataEntry<T> create(T data, Map<String, Object> metadata) {
    return SemanticDataEntry.<T>builder().setData(data).setMetadata(metadata).build();
  }

  public abstract T getData();

  public abstract ImmutableMap<String, Object> getMetadata();

  public abstract Optional<T> getCustomEmbeddingData();

  public abstract Builder<T> toBuilder();

  public abstract static class Builder<T> {
    public abstract Builder<T> setData(T data);

    public abstract Builder<T> setMetadata(Map<String, Object> metadata);

    protected abstract ImmutableMap.Builder<String, Object> metadataBuilder();

    public abstract Builder<T> setCustomEmbeddingData(T customEmbeddingData);

    public abstract Builder<T> setCustomEmbeddingData(Optional<T> customEmbeddingData);

    public abstract SemanticDataEntry<T> build();
  }
}
