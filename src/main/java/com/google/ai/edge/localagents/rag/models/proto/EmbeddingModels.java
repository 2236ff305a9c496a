/*
 * Holds only an extension-registration hook whose body adds nothing to the registry.
 */
package com.google.ai.edge.localagents.rag.models.proto;

public final class EmbeddingModels {
  private EmbeddingModels() {}

  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {}
}
