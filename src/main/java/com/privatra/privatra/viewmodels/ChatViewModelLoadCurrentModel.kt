/*
 * Loads the non-null currentModel with the backend, NPU device and modality flags.
 */
package com.privatra.privatra.viewmodels

internal suspend fun ChatViewModel.loadCurrentModel() = inferenceService.loadModel(currentModel!!, _selectedBackend.value, isVisionDisabled, isAudioDisabled, _selectedNpuDeviceId.value)
