// Stand-in for Google AI Edge RAG (com.google.ai.edge.localagents:localagents-rag), not served on
// Maven Central: the abstract parent of the first commit's AutoValue_EmbedData.
package com.google.ai.edge.localagents.rag.models;

import com.google.common.collect.ImmutableMap;
import java.util.Map;

public abstract class EmbedData<T> {
  public enum TaskType {
    TASK_TYPE_UNSPECIFIED,
    RETRIEVAL_QUERY,
    RETRIEVAL_DOCUMENT,
    SEMANTIC_SIMILARITY,
    CLASSIFICATION,
    CLUSTERING,
    QUESTION_ANSWERING,
    FACT_VERIFICATION,
    CODE_RETRIEVAL
  }

  public static <T> Builder<T> builder() {
    return new AutoValue_EmbedData.Builder<T>()
        .setTask(TaskType.TASK_TYPE_UNSPECIFIED)
        .setIsQuery(false)
        .setMetadata(ImmutableMap.of());
  }

  public abstract T getData();

  public abstract TaskType getTask();

  public abstract boolean getIsQuery();

  public abstract ImmutableMap<String, Object> getMetadata();

  public abstract static class Builder<T> {
    public abstract Builder<T> setData(T data);

    public abstract Builder<T> setTask(TaskType task);

    public abstract Builder<T> setIsQuery(boolean isQuery);

    public abstract Builder<T> setMetadata(Map<String, Object> metadata);

    public abstract EmbedData<T> build();
  }
}
