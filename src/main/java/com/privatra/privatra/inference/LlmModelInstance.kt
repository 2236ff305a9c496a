/*
 * Pairs a MediaPipe LLM engine with its current inference session.
 */
package com.privatra.privatra.inference

import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession

data class LlmModelInstance(
    val engine: LlmInference,
    var session: LlmInferenceSession
)
