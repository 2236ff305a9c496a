package com.google.ai.edge.localagents.rag.retrieval;

/** A retrieval request. */
public abstract class RetrievalRequest<T> {

  /** Returns a builder for {@link RetrievalRequest}. */
  public static <T> Builder<T> builder() {
    // The returned builder starts with no properties set.
    return new AutoValue_RetrievalRequest.Builder<>();
  }

  /** Returns a `RetrievalRequest` object for the given query and config. */
  public static <T> RetrievalRequest<T> create(T query, RetrievalConfig config) {
    // This sets both query and config, so the resulting request has every property the builder
    // declares.
    return RetrievalRequest.<T>builder().setQuery(query).setConfig(config).build();
  }

  /** The user query. */
  public abstract T getQuery();

  /** The config for retrieving results. */
  public abstract RetrievalConfig getConfig();

  /** A builder for {@link RetrievalRequest}. */
  public abstract static class Builder<T> {

    /** Sets the user query. */
    public abstract Builder<T> setQuery(T query);

    /** Sets the config for retrieving results. */
    public abstract Builder<T> setConfig(RetrievalConfig config);

    /** Builds a {@link RetrievalRequest} object. */
    public abstract RetrievalRequest<T> build();
  }

  /** Returns a builder copy of the object. */
  public abstract Builder<T> toBuilder();
}
