// Stand-in for Google AI Edge RAG's vector store table config (a protobuf message): only the types
// that the first commit's TableConfigOrBuilder names.
package com.google.ai.edge.localagents.rag.memory.proto;

public final class TableConfig {
  private TableConfig() {}

  public static final class ColumnConfig {
    private ColumnConfig() {}
  }
}
