/*
 * Holds an immutable entry made of a data value, a string-keyed metadata map and an optional
 * alternate value for embedding, compared by value with any SemanticDataEntry. Entries are created
 * only through the nested Builder. The Builder either takes a whole metadata map or collects pairs
 * through metadataBuilder(), and build() turns whichever was used into one ImmutableMap.
 * toBuilder() fills a new builder with an entry's values, so a changed copy can be built while the
 * original stays as it is.
 */
package com.google.ai.edge.localagents.rag.retrieval;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

final class AutoValue_SemanticDataEntry<T> extends SemanticDataEntry<T> {
  private final T data;
  private final ImmutableMap<String, Object> metadata;
  private final Optional<T> customEmbeddingData;

  private AutoValue_SemanticDataEntry(
      T data,
      ImmutableMap<String, Object> metadata,
      Optional<T> customEmbeddingData) {
    this.data = data;
    this.metadata = metadata;
    this.customEmbeddingData = customEmbeddingData;
  }

  @Override
  public T getData() {
    return data;
  }

  @Override
  public ImmutableMap<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public Optional<T> getCustomEmbeddingData() {
    return customEmbeddingData;
  }

  @Override
  public String toString() {
    return "SemanticDataEntry{"
        + "data=" + data + ", "
        + "metadata=" + metadata + ", "
        + "customEmbeddingData=" + customEmbeddingData
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SemanticDataEntry) {
      SemanticDataEntry<?> that = (SemanticDataEntry<?>) o;
      // Reads the other side through its getters, so any SemanticDataEntry implementation with
      // equal data, metadata and optional value compares equal; data is never null here because
      // build() refuses to construct without it.
      return this.data.equals(that.getData())
          && this.metadata.equals(that.getMetadata())
          && this.customEmbeddingData.equals(that.getCustomEmbeddingData());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in the same order as equals, multiplies by 1000003 and XORs
    // in that field's hash, so equal entries get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.data.hashCode();
    h$ *= 1000003;
    h$ ^= this.metadata.hashCode();
    h$ *= 1000003;
    h$ ^= this.customEmbeddingData.hashCode();
    return h$;
  }

  @Override
  public SemanticDataEntry.Builder<T> toBuilder() {
    return new AutoValue_SemanticDataEntry.Builder<>(this);
  }

  static final class Builder<T> extends SemanticDataEntry.Builder<T> {
    private T data;
    private ImmutableMap<String, Object> metadata;
    /**
     * At most one of metadata and metadataBuilder is live: once metadataBuilder() runs, metadata
     * is cleared and build() reads only the builder.
     */
    private ImmutableMap.Builder<String, Object> metadataBuilder;
    private Optional<T> customEmbeddingData = Optional.empty();
    Builder() {
    }
    Builder(SemanticDataEntry<T> source) {
      this.data = source.getData();
      this.metadata = source.getMetadata();
      this.customEmbeddingData = source.getCustomEmbeddingData();
    }
    @Override
    public SemanticDataEntry.Builder<T> setData(T data) {
      if (data == null) {
        throw new NullPointerException("Null data");
      }
      this.data = data;
      return this;
    }
    @Override
    public SemanticDataEntry.Builder<T> setMetadata(Map<String, Object> metadata) {
      // Rejected once a builder exists because build() would otherwise silently ignore this map;
      // ImmutableMap.copyOf throws on null keys or values.
      if (this.metadataBuilder != null) {
        throw new IllegalStateException("Cannot set metadata after calling metadataBuilder()");
      }
      this.metadata = ImmutableMap.copyOf(metadata);
      return this;
    }
    @Override
    protected ImmutableMap.Builder<String, Object> metadataBuilder() {
      // Created lazily and reused on later calls; a map already set through setMetadata or
      // toBuilder is copied in first, then dropped, so its entries are kept.
      if (metadataBuilder == null) {
        if (metadata == null) {
          metadataBuilder = ImmutableMap.builder();
        } else {
          metadataBuilder = ImmutableMap.builder();
          metadataBuilder.putAll(metadata);
          metadata = null;
        }
      }
      return metadataBuilder;
    }
    @Override
    public SemanticDataEntry.Builder<T> setCustomEmbeddingData(T customEmbeddingData) {
      // Optional.of throws NullPointerException on null, so use the Optional overload to clear the
      // value.
      this.customEmbeddingData = Optional.of(customEmbeddingData);
      return this;
    }
    @Override
    public SemanticDataEntry.Builder<T> setCustomEmbeddingData(
        Optional<T> customEmbeddingData) {
      if (customEmbeddingData == null) {
        throw new NullPointerException("Null customEmbeddingData");
      }
      this.customEmbeddingData = customEmbeddingData;
      return this;
    }
    @Override
    public SemanticDataEntry<T> build() {
      if (metadataBuilder != null) {
        // buildOrThrow fails on duplicate keys, for example a key from a previously set map added
        // again through metadataBuilder(); with neither path used, metadata becomes an empty map.
        metadata = metadataBuilder.buildOrThrow();
      } else if (metadata == null) {
        metadata = ImmutableMap.of();
      }
      // Only data is required, so the sole possible failure reads "Missing required properties:
      // data".
      String missing = "";
      if (data == null) {
        missing += " data";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SemanticDataEntry<>(
          this.data,
          this.metadata,
          this.customEmbeddingData);
    }
  }

}
