/*
 * Immutable value that carries the input for an embedding call: data of type T, a task type, a
 * query flag and a metadata map. Instances come only from the nested Builder, and its build method
 * checks that every property is set. So all fields are non-null, and equals, hashCode and toString
 * use them without null checks.
 */
package com.google.ai.edge.localagents.rag.models;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

@SuppressWarnings("rawtypes")
final class AutoValue_EmbedData<T> extends EmbedData<T> {

  private final T data;
  private final EmbedData.TaskType task;
  private final boolean isQuery;
  private final ImmutableMap<String, Object> metadata;

  /**
   * Private, so the Builder is the only way to create an instance; it assigns the arguments
   * unchecked because build has already validated them.
   */
  private AutoValue_EmbedData(
      T data,
      EmbedData.TaskType task,
      boolean isQuery,
      ImmutableMap<String, Object> metadata) {
    this.data = data;
    this.task = task;
    this.isQuery = isQuery;
    this.metadata = metadata;
  }

  @Override
  public T getData() {
    return data;
  }

  @Override
  public EmbedData.TaskType getTask() {
    return task;
  }

  @Override
  public boolean getIsQuery() {
    return isQuery;
  }

  @Override
  public ImmutableMap<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return "EmbedData{"
        + "data=" + data + ", "
        + "task=" + task + ", "
        + "isQuery=" + isQuery + ", "
        + "metadata=" + metadata
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any EmbedData, not just this class, and compares through the getters, so another
    // implementation with equal property values counts as equal.
    if (o instanceof EmbedData) {
      EmbedData<?> that = (EmbedData<?>) o;
      return this.data.equals(that.getData())
          && this.task.equals(that.getTask())
          && this.isQuery == that.getIsQuery()
          && this.metadata.equals(that.getMetadata());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is mixed in by multiplying the running value and then XOR-ing in that field's
    // hash, in declaration order, so reordering these steps changes every hash.
    h$ *= 1000003;
    h$ ^= this.data.hashCode();
    h$ *= 1000003;
    h$ ^= this.task.hashCode();
    h$ *= 1000003;
    // The primitive boolean has no hashCode call, so it maps to one of two fixed constants.
    h$ ^= this.isQuery ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.metadata.hashCode();
    return h$;
  }

  static final class Builder<T> extends EmbedData.Builder<T> {
    private T data;
    private EmbedData.TaskType task;
    private boolean isQuery;
    private ImmutableMap<String, Object> metadata;
    /**
     * Bit 1 records that setIsQuery was called, since a primitive boolean defaults to false and
     * cannot show whether it was ever set.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public EmbedData.Builder<T> setData(T data) {
      if (data == null) {
        throw new NullPointerException("Null data");
      }
      this.data = data;
      return this;
    }
    @Override
    public EmbedData.Builder<T> setTask(EmbedData.TaskType task) {
      if (task == null) {
        throw new NullPointerException("Null task");
      }
      this.task = task;
      return this;
    }
    @Override
    public EmbedData.Builder<T> setIsQuery(boolean isQuery) {
      this.isQuery = isQuery;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public EmbedData.Builder<T> setMetadata(Map<String, Object> metadata) {
      // Stores an immutable snapshot, so later changes to the caller's map don't reach the built
      // value; Guava's copyOf throws NullPointerException for a null map, key or value.
      this.metadata = ImmutableMap.copyOf(metadata);
      return this;
    }
    @Override
    public EmbedData<T> build() {
      if (set$0 != 1
          || this.data == null
          || this.task == null
          || this.metadata == null) {
        // For example, with only data and task set, the message reads "Missing required
        // properties: isQuery metadata".
        StringBuilder missing = new StringBuilder();
        if (this.data == null) {
          missing.append(" data");
        }
        if (this.task == null) {
          missing.append(" task");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" isQuery");
        }
        if (this.metadata == null) {
          missing.append(" metadata");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_EmbedData<>(
          this.data,
          this.task,
          this.isQuery,
          this.metadata);
    }
  }

}
