// Stand-in for MediaPipe GenAI (com.google.mediapipe:tasks-genai), which runs only on Android's
// native engine. Only the members the app calls. It refuses a missing model file as the engine
// does; the sessions it opens compute their reply from the prompt.
package com.google.mediapipe.tasks.genai.llminference;

import android.content.Context;
import java.io.File;

public final class LlmInference implements AutoCloseable {
  final LlmInferenceOptions options;

  private LlmInference(LlmInferenceOptions options) {
    this.options = options;
  }

  public static LlmInference createFromOptions(Context context, LlmInferenceOptions options) {
    if (!new File(options.modelPath).isFile()) {
      throw new IllegalStateException("Failed to initialize engine: model not found at " + options.modelPath);
    }
    return new LlmInference(options);
  }

  @Override
  public void close() {}

  public enum Backend {
    DEFAULT,
    CPU,
    GPU
  }

  public static final class LlmInferenceOptions {
    final String modelPath;
    final int maxTokens;
    final boolean audio;

    private LlmInferenceOptions(Builder builder) {
      this.modelPath = builder.modelPath;
      this.maxTokens = builder.maxTokens;
      this.audio = builder.audio;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private String modelPath = "";
      private int maxTokens = 512;
      private boolean audio;

      public Builder setModelPath(String modelPath) {
        this.modelPath = modelPath;
        return this;
      }

      public Builder setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
        return this;
      }

      public Builder setPreferredBackend(Backend backend) {
        return this;
      }

      public Builder setAudioModelOptions(AudioModelOptions audioModelOptions) {
        this.audio = true;
        return this;
      }

      public LlmInferenceOptions build() {
        return new LlmInferenceOptions(this);
      }
    }
  }
}
