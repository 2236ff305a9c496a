/*
 * Loads a switched model with the current backend and NPU device selection.
 */
package com.privatra.privatra.viewmodels

import com.privatra.privatra.data.LLMModel

internal suspend fun ChatViewModel.loadSwitchedModel(newModel: LLMModel) = inferenceService.loadModel(newModel, _selectedBackend.value, _selectedNpuDeviceId.value)
