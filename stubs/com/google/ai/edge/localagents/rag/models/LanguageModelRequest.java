// Stand-in for Google AI Edge RAG: the abstract parent of the first commit's
// AutoValue_LanguageModelRequest.
package com.google.ai.edge.localagents.rag.models;

public abstract class LanguageModelRequest {
  public abstract String getPrompt();

  public abstract Builder toBuilder();

  public abstract static class Builder {
    public abstract Builder setPrompt(String prompt);

    public abstract LanguageModelRequest build();
  }
}
