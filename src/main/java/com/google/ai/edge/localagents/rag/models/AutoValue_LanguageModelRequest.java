/*
 * Immutable request that wraps a single non-null prompt string. The Builder rejects a null prompt
 * when it is set and refuses to build without one, and toBuilder copies an instance back into a
 * Builder for edits.
 */
package com.google.ai.edge.localagents.rag.models;

@SuppressWarnings("rawtypes")
final class AutoValue_LanguageModelRequest extends LanguageModelRequest {

  private final String prompt;

  private AutoValue_LanguageModelRequest(
      String prompt) {
    this.prompt = prompt;
  }

  @Override
  public String getPrompt() {
    return prompt;
  }

  @Override
  public String toString() {
    return "LanguageModelRequest{"
        + "prompt=" + prompt
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LanguageModelRequest) {
      LanguageModelRequest that = (LanguageModelRequest) o;
      // Compares against any LanguageModelRequest through its getter; prompt is never null here
      // because build requires it.
      return this.prompt.equals(that.getPrompt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.prompt.hashCode();
    return h$;
  }

  @Override
  public LanguageModelRequest.Builder toBuilder() {
    return new AutoValue_LanguageModelRequest.Builder(this);
  }

  static final class Builder extends LanguageModelRequest.Builder {
    private String prompt;
    Builder() {
    }
    /**
     * Copies the source's prompt, so an edited request can be built while the source stays
     * unchanged.
     */
    Builder(LanguageModelRequest source) {
      this.prompt = source.getPrompt();
    }
    @Override
    public LanguageModelRequest.Builder setPrompt(String prompt) {
      if (prompt == null) {
        throw new NullPointerException("Null prompt");
      }
      this.prompt = prompt;
      return this;
    }
    @Override
    public LanguageModelRequest build() {
      // A Builder made with the no-argument constructor fails here until setPrompt has been
      // called.
      if (this.prompt == null) {
        String missing = " prompt";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LanguageModelRequest(
          this.prompt);
    }
  }

}
