/*
 * Holds one immutable int, maxAudioSequenceLength, with equality and hashing by that value against
 * any AudioModelOptions. The Builder stores it as a nullable Integer, so autoBuild() can tell an
 * unset value from an explicit zero.
 */
package com.google.mediapipe.tasks.genai.llminference;

final class AutoValue_AudioModelOptions extends AudioModelOptions {

  private final int maxAudioSequenceLength;

  private AutoValue_AudioModelOptions(
      int maxAudioSequenceLength) {
    this.maxAudioSequenceLength = maxAudioSequenceLength;
  }

  @Override
  public int maxAudioSequenceLength() {
    return maxAudioSequenceLength;
  }

  @Override
  public String toString() {
    return "AudioModelOptions{"
        + "maxAudioSequenceLength=" + maxAudioSequenceLength
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AudioModelOptions) {
      AudioModelOptions that = (AudioModelOptions) o;
      return this.maxAudioSequenceLength == that.maxAudioSequenceLength();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // With one field the hash is 1 times 1000003 XOR the value; a length of 0 yields 1000003.
    h$ ^= maxAudioSequenceLength;
    return h$;
  }

  static final class Builder extends AudioModelOptions.Builder {
    private Integer maxAudioSequenceLength;
    Builder() {
    }
    @Override
    public AudioModelOptions.Builder setMaxAudioSequenceLength(int maxAudioSequenceLength) {
      this.maxAudioSequenceLength = maxAudioSequenceLength;
      return this;
    }
    @Override
    AudioModelOptions autoBuild() {
      String missing = "";
      // AudioModelOptions.builder() presets the length to 0, so this only fires for a bare Builder
      // whose setter was never called.
      if (this.maxAudioSequenceLength == null) {
        missing += " maxAudioSequenceLength";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AudioModelOptions(
          this.maxAudioSequenceLength);
    }
  }

}
