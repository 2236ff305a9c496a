// Stand-in for MediaPipe GenAI (com.google.mediapipe:tasks-genai): the streaming callback.
package com.google.mediapipe.tasks.genai.llminference;

public interface ProgressListener<T> {
  void run(T partialResult, boolean done);
}
