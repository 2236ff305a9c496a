/*
 * Pairs each plugin kind with the lowercase string identifier held in value.
 */
package com.midanix.sdk.bean

enum class PluginIdValue(val value: String) {
    CPU_GPU("cpu_gpu"),
    NPU("npu"),
    STABLE_DIFFUSION("stable_diffusion"),
    WHISPER_CPP("whisper_cpp"),
    TTS_CPP("tts_cpp")

}
