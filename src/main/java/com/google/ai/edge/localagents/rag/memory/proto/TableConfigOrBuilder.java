/*
 * Read-only view of a table configuration message, shared by the message and its builder. It
 * exposes an optional name with a presence check, readable as text or as raw bytes, and an
 * indexed, counted list of column configurations.
 */
package com.google.ai.edge.localagents.rag.memory.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public interface TableConfigOrBuilder
    extends
    MessageLiteOrBuilder {

  /**
   * @return Whether the name field is set.
   */
  boolean hasName();
  /**
   * @return The name.
   */
  java.lang.String getName();
  /**
   * @return The bytes for name.
   */
  ByteString
      getNameBytes();

  /**
   * @return The configured columns.
   */
  List<com.google.ai.edge.localagents.rag.memory.proto.TableConfig.ColumnConfig> 
      getColumnsList();
  /**
   * @return The column at the given index.
   */
  com.google.ai.edge.localagents.rag.memory.proto.TableConfig.ColumnConfig getColumns(int index);
  /**
   * @return The number of columns.
   */
  int getColumnsCount();
}
