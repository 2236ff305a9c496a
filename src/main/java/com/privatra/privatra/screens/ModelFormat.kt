package com.privatra.privatra.screens

/** Supported model formats */
enum class ModelFormat { TASK, LITERTLM, GGUF, QNN_NPU, MNN_CPU }
