/*
 * Declares the read-only accessors that the EmbedText message and its Builder both implement, so
 * callers can read task, title, text and is_query from either one; the Builder answers each call
 * from the message it is currently building.
 */
package com.google.ai.edge.localagents.rag.models.proto;

/**
 * Each has method reports a presence bit, so an unset field can be told apart from one set to its
 * default. getTask maps an unknown number to TASK_TYPE_UNSPECIFIED. The Bytes getters encode the
 * string as UTF-8 anew on each call.
 */
public interface EmbedTextOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>optional EmbedText.TaskType task = 1;</code>
   * @return Whether the task field is set.
   */
  boolean hasTask();
  /**
   * <code>optional EmbedText.TaskType task = 1;</code>
   * @return The task.
   */
  EmbedText.TaskType getTask();

  /**
   * <code>optional string title = 2;</code>
   * @return Whether the title field is set.
   */
  boolean hasTitle();
  /**
   * <code>optional string title = 2;</code>
   * @return The title.
   */
  String getTitle();
  /**
   * <code>optional string title = 2;</code>
   * @return The bytes for title.
   */
  com.google.protobuf.ByteString
      getTitleBytes();

  /**
   * <code>optional string text = 3;</code>
   * @return Whether the text field is set.
   */
  boolean hasText();
  /**
   * <code>optional string text = 3;</code>
   * @return The text.
   */
  String getText();
  /**
   * <code>optional string text = 3;</code>
   * @return The bytes for text.
   */
  com.google.protobuf.ByteString
      getTextBytes();

  /**
   * <code>optional bool is_query = 4;</code>
   * @return Whether the isQuery field is set.
   */
  boolean hasIsQuery();
  /**
   * <code>optional bool is_query = 4;</code>
   * @return The isQuery.
   */
  boolean getIsQuery();
}
