/*
 * Holds extension registration for this message set; the registration method adds nothing to the
 * given registry.
 */
package com.google.ai.edge.localagents.rag.memory.proto;

import com.google.protobuf.ExtensionRegistryLite;

public final class VectorStores {
  private VectorStores() {}

  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
