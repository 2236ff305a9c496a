/*
 * Holds immutable session settings: four required values (topK, topP, temperature, randomSeed) and
 * four optional ones (loraPath, graph options, a constraint handle and prompt templates). Equality
 * and hashing cover all eight fields and accept any LlmInferenceSessionOptions implementation. The
 * Builder keeps the required values boxed and nullable, and it starts the optional ones at
 * Optional.empty(). autoBuild() refuses to construct until every required value is set.
 * toBuilder() copies all eight fields into a new builder so a variant can be derived while the
 * original stays as it is.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Optional;

final class AutoValue_LlmInferenceSession_LlmInferenceSessionOptions
    extends LlmInferenceSession.LlmInferenceSessionOptions {

  private final int topK;

  private final float topP;

  private final float temperature;

  private final int randomSeed;

  private final Optional<String> loraPath;

  private final Optional<GraphOptions> graphOptions;

  private final Optional<Long> constraintHandle;

  private final Optional<PromptTemplates> promptTemplates;

  private AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
      int topK,
      float topP,
      float temperature,
      int randomSeed,
      Optional<String> loraPath,
      Optional<GraphOptions> graphOptions,
      Optional<Long> constraintHandle,
      Optional<PromptTemplates> promptTemplates) {
    this.topK = topK;
    this.topP = topP;
    this.temperature = temperature;
    this.randomSeed = randomSeed;
    this.loraPath = loraPath;
    this.graphOptions = graphOptions;
    this.constraintHandle = constraintHandle;
    this.promptTemplates = promptTemplates;
  }

  @Override
  public int topK() {
    return topK;
  }

  @Override
  public float topP() {
    return topP;
  }

  @Override
  public float temperature() {
    return temperature;
  }

  @Override
  public int randomSeed() {
    return randomSeed;
  }

  @Override
  public Optional<String> loraPath() {
    return loraPath;
  }

  @Override
  public Optional<GraphOptions> graphOptions() {
    return graphOptions;
  }

  @Override
  public Optional<Long> constraintHandle() {
    return constraintHandle;
  }

  @Override
  public Optional<PromptTemplates> promptTemplates() {
    return promptTemplates;
  }

  @Override
  public String toString() {
    return "LlmInferenceSessionOptions{"
        + "topK=" + topK + ", "
        + "topP=" + topP + ", "
        + "temperature=" + temperature + ", "
        + "randomSeed=" + randomSeed + ", "
        + "loraPath=" + loraPath + ", "
        + "graphOptions=" + graphOptions + ", "
        + "constraintHandle=" + constraintHandle + ", "
        + "promptTemplates=" + promptTemplates
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInferenceSession.LlmInferenceSessionOptions) {
      LlmInferenceSession.LlmInferenceSessionOptions that =
          (LlmInferenceSession.LlmInferenceSessionOptions) o;
      // Floats are compared by their bit patterns, so NaN equals NaN while 0.0f and -0.0f differ,
      // which keeps equals consistent with hashCode below.
      return this.topK == that.topK()
          && Float.floatToIntBits(this.topP) == Float.floatToIntBits(that.topP())
          && Float.floatToIntBits(this.temperature) == Float.floatToIntBits(that.temperature())
          && this.randomSeed == that.randomSeed()
          && this.loraPath.equals(that.loraPath())
          && this.graphOptions.equals(that.graphOptions())
          && this.constraintHandle.equals(that.constraintHandle())
          && this.promptTemplates.equals(that.promptTemplates());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Each field is folded in, in declaration order, by multiplying the running value by 1000003
    // and XORing; float fields contribute their raw bits.
    h$ ^= topK;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(topP);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(temperature);
    h$ *= 1000003;
    h$ ^= randomSeed;
    h$ *= 1000003;
    h$ ^= loraPath.hashCode();
    h$ *= 1000003;
    h$ ^= graphOptions.hashCode();
    h$ *= 1000003;
    h$ ^= constraintHandle.hashCode();
    h$ *= 1000003;
    h$ ^= promptTemplates.hashCode();
    return h$;
  }

  @Override
  public LlmInferenceSession.LlmInferenceSessionOptions.Builder toBuilder() {
    return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder(this);
  }

  static final class Builder extends LlmInferenceSession.LlmInferenceSessionOptions.Builder {
    /**
     * Boxed so that null marks a required value the caller never set; autoBuild() checks exactly
     * these four.
     */
    private Integer topK;
    private Float topP;
    private Float temperature;
    private Integer randomSeed;
    /**
     * Optional fields start empty, so a session can be built without ever calling their setters.
     */
    private Optional<String> loraPath = Optional.empty();
    private Optional<GraphOptions> graphOptions = Optional.empty();
    private Optional<Long> constraintHandle = Optional.empty();
    private Optional<PromptTemplates> promptTemplates = Optional.empty();
    Builder() {
    }
    /**
     * Copies every field of an existing instance; because the primitives are boxed on assignment,
     * a builder from toBuilder() already passes the required-value checks.
     */
    private Builder(LlmInferenceSession.LlmInferenceSessionOptions source) {
      this.topK = source.topK();
      this.topP = source.topP();
      this.temperature = source.temperature();
      this.randomSeed = source.randomSeed();
      this.loraPath = source.loraPath();
      this.graphOptions = source.graphOptions();
      this.constraintHandle = source.constraintHandle();
      this.promptTemplates = source.promptTemplates();
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopK(int topK) {
      this.topK = topK;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopP(float topP) {
      this.topP = topP;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTemperature(float temperature) {
      this.temperature = temperature;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setRandomSeed(int randomSeed) {
      this.randomSeed = randomSeed;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setLoraPath(String loraPath) {
      // Optional.of throws NullPointerException for a null path rather than leaving the field
      // empty, and no setter here empties it again.
      this.loraPath = Optional.of(loraPath);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setGraphOptions(
        GraphOptions graphOptions) {
      // As with the path, a null argument throws instead of clearing the option.
      this.graphOptions = Optional.of(graphOptions);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setConstraintHandle(
        long constraintHandle) {
      // The primitive handle is boxed into the Optional, so any long value, including 0, counts as
      // present.
      this.constraintHandle = Optional.of(constraintHandle);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setPromptTemplates(
        PromptTemplates promptTemplates) {
      // A null argument throws NullPointerException via Optional.of.
      this.promptTemplates = Optional.of(promptTemplates);
      return this;
    }
    @Override
    LlmInferenceSession.LlmInferenceSessionOptions autoBuild() {
      // Missing names are gathered in field order; a builder with only topK set fails with
      // "Missing required properties: topP temperature randomSeed".
      String missing = "";
      if (this.topK == null) {
        missing += " topK";
      }
      if (this.topP == null) {
        missing += " topP";
      }
      if (this.temperature == null) {
        missing += " temperature";
      }
      if (this.randomSeed == null) {
        missing += " randomSeed";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed required values unbox safely here because each one was checked non-null above.
      return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
          this.topK,
          this.topP,
          this.temperature,
          this.randomSeed,
          this.loraPath,
          this.graphOptions,
          this.constraintHandle,
          this.promptTemplates);
    }
  }

}
