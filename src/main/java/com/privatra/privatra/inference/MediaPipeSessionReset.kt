/*
 * Resets one chat's session after a repetition abort, logging a warning instead of throwing if the
 * reset fails.
 */
package com.privatra.privatra.inference

import android.util.Log

suspend fun MediaPipeInferenceService.resetSessionAfterRepetitionAbort(chatId: String) {
                try {
                    resetChatSession(chatId)
                } catch (e: Exception) {
                    Log.w("MediaPipeInference", "Failed to reset session after repetition abort: ${e.message}")
                }
            }
