/*
 * Stops the audio service's recording, keeps the bytes it returns in shared state, then marks
 * recording as no longer running.
 */
package com.privatra.privatra.components

import androidx.compose.runtime.MutableState

import com.privatra.privatra.ui.components.AudioInputService

internal suspend fun stopMessageInputRecording(
    audioService: AudioInputService,
    recordedAudioData: MutableState<ByteArray?>,
    isRecording: MutableState<Boolean>
) {
    recordedAudioData.value = audioService.stopRecording()
    isRecording.value = false
}
