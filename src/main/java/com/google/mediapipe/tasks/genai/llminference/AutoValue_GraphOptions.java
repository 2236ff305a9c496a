/*
 * Holds three immutable boolean flags, for the token cost calculator, vision and audio, compared
 * and hashed by value against any GraphOptions. The Builder keeps each flag boxed, with null
 * meaning never set. autoBuild() requires all three and reports every missing one in a single
 * exception before constructing the instance.
 */
package com.google.mediapipe.tasks.genai.llminference;

final class AutoValue_GraphOptions extends GraphOptions {

  private final boolean includeTokenCostCalculator;

  private final boolean enableVisionModality;

  private final boolean enableAudioModality;

  private AutoValue_GraphOptions(
      boolean includeTokenCostCalculator,
      boolean enableVisionModality,
      boolean enableAudioModality) {
    this.includeTokenCostCalculator = includeTokenCostCalculator;
    this.enableVisionModality = enableVisionModality;
    this.enableAudioModality = enableAudioModality;
  }

  @Override
  public boolean includeTokenCostCalculator() {
    return includeTokenCostCalculator;
  }

  @Override
  public boolean enableVisionModality() {
    return enableVisionModality;
  }

  @Override
  public boolean enableAudioModality() {
    return enableAudioModality;
  }

  @Override
  public String toString() {
    return "GraphOptions{"
        + "includeTokenCostCalculator=" + includeTokenCostCalculator + ", "
        + "enableVisionModality=" + enableVisionModality + ", "
        + "enableAudioModality=" + enableAudioModality
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GraphOptions) {
      GraphOptions that = (GraphOptions) o;
      return this.includeTokenCostCalculator == that.includeTokenCostCalculator()
          && this.enableVisionModality == that.enableVisionModality()
          && this.enableAudioModality == that.enableAudioModality();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false; each flag is mixed in
    // by multiplying by 1000003 and XORing, in the same order as equals.
    h$ ^= includeTokenCostCalculator ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableVisionModality ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableAudioModality ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends GraphOptions.Builder {
    /**
     * Boxed so an unset flag stays null and can be told apart from false; the setters autobox
     * their primitive arguments.
     */
    private Boolean includeTokenCostCalculator;
    private Boolean enableVisionModality;
    private Boolean enableAudioModality;
    Builder() {
    }
    @Override
    public GraphOptions.Builder setIncludeTokenCostCalculator(boolean includeTokenCostCalculator) {
      this.includeTokenCostCalculator = includeTokenCostCalculator;
      return this;
    }
    @Override
    public GraphOptions.Builder setEnableVisionModality(boolean enableVisionModality) {
      this.enableVisionModality = enableVisionModality;
      return this;
    }
    @Override
    public GraphOptions.Builder setEnableAudioModality(boolean enableAudioModality) {
      this.enableAudioModality = enableAudioModality;
      return this;
    }
    @Override
    GraphOptions autoBuild() {
      // Names are appended in field order, so setting only includeTokenCostCalculator gives
      // "Missing required properties: enableVisionModality enableAudioModality".
      String missing = "";
      if (this.includeTokenCostCalculator == null) {
        missing += " includeTokenCostCalculator";
      }
      if (this.enableVisionModality == null) {
        missing += " enableVisionModality";
      }
      if (this.enableAudioModality == null) {
        missing += " enableAudioModality";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing here cannot throw because every flag was checked non-null above.
      return new AutoValue_GraphOptions(
          this.includeTokenCostCalculator,
          this.enableVisionModality,
          this.enableAudioModality);
    }
  }

}
