/*
 * Stops streaming on the VLM wrapper when a VLM is loaded, and otherwise on the LLM wrapper. A
 * null wrapper means nothing is stopped.
 */
package com.privatra.privatra.inference

private class StopStreamTask(
    private val service: NexaInferenceService
) {
    suspend fun stop() {
        try {
            if (service.isVlmLoaded) {
                service.vlmWrapper?.stopStream()
            } else {
                service.llmWrapper?.stopStream()
            }
        } catch (e: Exception) {
            // Failures while stopping the stream are ignored
        }
    }
}
