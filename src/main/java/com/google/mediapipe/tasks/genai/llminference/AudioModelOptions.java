package com.google.mediapipe.tasks.genai.llminference;

@Deprecated
public abstract class AudioModelOptions {
  /** Creates a builder for {@link AudioModelOptions} with default values set. */
  public static Builder builder() {
    // maxAudioSequenceLength is preset to 0, so build() succeeds even if the caller never sets it.
    return new AutoValue_AudioModelOptions.Builder().setMaxAudioSequenceLength(0);
  }

  public abstract int maxAudioSequenceLength();

  /** The Builder for {@link AudioModelOptions}. */
  public abstract static class Builder {

    public abstract Builder setMaxAudioSequenceLength(int maxAudioSequenceLength);

    abstract AudioModelOptions autoBuild();

    /** Validates and builds the {@link AudioModelOptions} instance. */
    public AudioModelOptions build() {
      // No extra validation runs here. The result of autoBuild() is returned as is.
      AudioModelOptions options = this.autoBuild();
      return options;
    }
  }
}
