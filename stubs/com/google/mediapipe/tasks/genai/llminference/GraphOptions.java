// Stand-in for MediaPipe GenAI (com.google.mediapipe:tasks-genai), which runs only on Android's
// native engine: the abstract parent that the first commit's AutoValue_GraphOptions extends.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class GraphOptions {
  public static Builder builder() {
    return new AutoValue_GraphOptions.Builder()
        .setIncludeTokenCostCalculator(true)
        .setEnableVisionModality(false)
        .setEnableAudioModality(false);
  }

  public abstract boolean includeTokenCostCalculator();

  public abstract boolean enableVisionModality();

  public abstract boolean enableAudioModality();

  public abstract static class Builder {
    public abstract Builder setIncludeTokenCostCalculator(boolean includeTokenCostCalculator);

    public abstract Builder setEnableVisionModality(boolean enableVisionModality);

    public abstract Builder setEnableAudioModality(boolean enableAudioModality);

    abstract GraphOptions autoBuild();

    public GraphOptions build() {
      return autoBuild();
    }
  }
}
