package com.google.ai.edge.localagents.rag.retrieval;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** A retrieval response. */
public abstract class RetrievalResponse<T> {

  /** Returns a builder for {@link RetrievalResponse}. */
  public static <T> Builder<T> builder() {
    return new AutoValue_RetrievalResponse.Builder<>();
  }

  /** The list of {@link RetrievalEntity}. */
  public abstract ImmutableList<RetrievalEntity<T>> getEntities();

  /** A builder for {@link RetrievalResponse}. */
  public abstract static class Builder<T> {

    /** Sets the list of {@link RetrievalEntity}. */
    public abstract Builder<T> setEntities(ImmutableList<RetrievalEntity<T>> entities);

    /**
     * Collects the entities passed to addEntity. The list is fixed only when build() runs.
     */
    protected abstract ImmutableList.Builder<RetrievalEntity<T>> entitiesBuilder();

    /** Adds a {@link RetrievalEntity} to the list. */
    public Builder<T> addEntity(RetrievalEntity<T> retrievalEntity) {
      // Entities keep the order of the addEntity calls.
      entitiesBuilder().add(retrievalEntity);
      return this;
    }

    public abstract RetrievalResponse<T> build();
  }

  /** A helper to create a {@link RetrievalResponse} with a list of {@link RetrievalEntity}. */
  public static <T> RetrievalResponse<T> create(List<RetrievalEntity<T>> entities) {
    // The input is copied into an ImmutableList, so later changes to the caller's list are not
    // seen. copyOf throws NullPointerException if any element is null.
    return RetrievalResponse.<T>builder().setEntities(ImmutableList.copyOf(entities)).build();
  }

  /** Returns a builder copy of the object. */
  public abstract Builder<T> toBuilder();
}
