/*
 * Deletes the stored config for a model, keyed by its name, and swallows any Exception the removal
 * throws.
 */
package com.privatra.privatra.components

import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelPreferences

/**
 * Remove saved configuration for a model.
 */
internal suspend fun removeConfigForModel(
    modelPreferences: ModelPreferences,
    model: LLMModel
) {
    try {
        modelPreferences.removeModelConfig(model.name)
    } catch (e: Exception) {}
}
