// Stand-in for MediaPipe GenAI (com.google.mediapipe:tasks-genai), which runs only on Android's
// native engine. Only the members the app calls, and the abstract parents of the first commit's
// AutoValue copies. The reply is computed from the last "user:" line of the queries added since
// the last generation, streamed a word at a time and cut at the engine's maxTokens.
package com.google.mediapipe.tasks.genai.llminference;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.Optional;

public final class LlmInferenceSession implements AutoCloseable {
  private final LlmInference engine;
  private final boolean audioEnabled;
  private final StringBuilder query = new StringBuilder();
  private final StringBuilder media = new StringBuilder();
  private volatile boolean closed;

  private LlmInferenceSession(LlmInference engine, boolean audioEnabled) {
    this.engine = engine;
    this.audioEnabled = audioEnabled;
  }

  public static LlmInferenceSession createFromOptions(
      LlmInference engine, LlmInferenceSessionOptions options) {
    boolean audio = options.graphOptions().map(GraphOptions::enableAudioModality).orElse(false);
    return new LlmInferenceSession(engine, audio && engine.options.audio);
  }

  public void addQueryChunk(String text) {
    query.append(text);
  }

  /** The image is acknowledged in the next reply by its size. */
  public void addImage(com.google.mediapipe.framework.image.MPImage image) {
    media.append(" (image ").append(image.getWidth()).append("x").append(image.getHeight()).append(")");
  }

  /**
   * The audio (16-bit mono WAV) is acknowledged in the next reply by its length and loudness.
   * Refused unless the engine and the session were built for audio.
   */
  public void addAudio(byte[] wav) {
    if (!audioEnabled) throw new IllegalStateException("Audio modality is not enabled");
    int samples = Math.max(0, (wav.length - 44) / 2);
    int peak = 0;
    for (int i = 44; i + 1 < wav.length; i += 2) {
      peak = Math.max(peak, Math.abs((short) ((wav[i] & 0xff) | (wav[i + 1] << 8))));
    }
    media.append(String.format(java.util.Locale.ROOT, " (audio of %d bytes: %.1f s, peak %d%%)",
        wav.length, samples / 16000.0, peak * 100 / 32768));
  }

  public ListenableFuture<String> generateResponseAsync(ProgressListener<String> listener) {
    SettableFuture<String> result = SettableFuture.create();
    String prompt = query.toString();
    String seen = media.toString();
    query.setLength(0);
    media.setLength(0);
    new Thread(() -> {
      String lastUserLine = "";
      for (String line : prompt.split("\n")) {
        if (line.startsWith("user:")) lastUserLine = line.substring(5).trim();
      }
      String[] words = ("You said: " + lastUserLine + seen).split(" ");
      StringBuilder reply = new StringBuilder();
      for (int i = 0; i < words.length && i < engine.options.maxTokens && !closed; i++) {
        String piece = (i == 0 ? "" : " ") + words[i];
        reply.append(piece);
        listener.run(piece, false);
      }
      listener.run("", true);
      result.set(reply.toString());
    }).start();
    return result;
  }

  @Override
  public void close() {
    closed = true;
  }

  public abstract static class LlmInferenceSessionOptions {
    public static Builder builder() {
      return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder()
          .setTopK(40)
          .setTopP(1.0f)
          .setTemperature(0.8f)
          .setRandomSeed(0);
    }

    public abstract int topK();

    public abstract float topP();

    public abstract float temperature();

    public abstract int randomSeed();

    public abstract Optional<String> loraPath();

    public abstract Optional<GraphOptions> graphOptions();

    public abstract Optional<Long> constraintHandle();

    public abstract Optional<PromptTemplates> promptTemplates();

    public abstract Builder toBuilder();

    public abstract static class Builder {
      public abstract Builder setTopK(int topK);

      public abstract Builder setTopP(float topP);

      public abstract Builder setTemperature(float temperature);

      public abstract Builder setRandomSeed(int randomSeed);

      public abstract Builder setLoraPath(String loraPath);

      public abstract Builder setGraphOptions(GraphOptions graphOptions);

      public abstract Builder setConstraintHandle(long constraintHandle);

      public abstract Builder setPromptTemplates(PromptTemplates promptTemplates);

      abstract LlmInferenceSessionOptions autoBuild();

      public LlmInferenceSessionOptions build() {
        return autoBuild();
      }
    }
  }
}
