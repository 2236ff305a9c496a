/*
 * Lists the models offered for download, each with its format, category, expected size and any
 * extra files, and works out which of them are already on the device. Presence is checked on disk
 * through modelFile each time a list is asked for, so nothing is cached. A chat model counts as
 * downloaded only when its main file and every extra file are there. The chat list returns copies
 * marked isDownloaded, while the embedding list returns the catalog entries unchanged.
 */
package com.privatra.privatra.data

import android.content.Context

/**
 * The models the app offers for download, and which of them are on the device.
 */
object ModelCatalog {
    /**
     * The category strings must match the literals the filters below test: "embedding" for one
     * list, "text" or "multimodal" for the other. Entries with "image_generation" appear in
     * neither list. Entries that give no category take LLMModel's default, which then decides
     * whether they count as chat models. Both lists keep this order.
     */
    val models: List<LLMModel> = listOf(
        LLMModel(
            name = "Gemma 3 1B IT",
            url = "https://huggingface.co/litert-community/Gemma3-1B-IT/resolve/main/gemma3-1b-it-int4.task",
            sizeBytes = 554_661_246L,
            modelFormat = "task"
        ),
        LLMModel(
            name = "Gemma 3n E2B IT",
            url = "https://huggingface.co/google/gemma-3n-E2B-it-litert-lm/resolve/main/gemma-3n-E2B-it-int4.litertlm",
            sizeBytes = 3_655_827_456L,
            modelFormat = "litertlm",
            category = "multimodal",
            supportsVision = true,
            supportsAudio = true
        ),
        LLMModel(
            name = "Qwen3 0.6B",
            url = "https://huggingface.co/Qwen/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q8_0.gguf",
            sizeBytes = 639_446_688L,
            modelFormat = "gguf"
        ),
        LLMModel(
            name = "SmolVLM 256M Instruct",
            url = "https://huggingface.co/ggml-org/SmolVLM-256M-Instruct-GGUF/resolve/main/SmolVLM-256M-Instruct-Q8_0.gguf",
            sizeBytes = 175_000_000L,
            modelFormat = "gguf",
            category = "multimodal",
            additionalFiles = listOf("https://huggingface.co/ggml-org/SmolVLM-256M-Instruct-GGUF/resolve/main/mmproj-SmolVLM-256M-Instruct-Q8_0.gguf"),
            supportsVision = true
        ),
        LLMModel(
            name = "Qwen2.5 0.5B Instruct ONNX",
            url = "https://huggingface.co/onnx-community/Qwen2.5-0.5B-Instruct/resolve/main/onnx/model_q4.onnx",
            sizeBytes = 786_156_820L,
            modelFormat = "onnx",
            additionalFiles = listOf(
                "https://huggingface.co/onnx-community/Qwen2.5-0.5B-Instruct/resolve/main/tokenizer.json",
                "https://huggingface.co/onnx-community/Qwen2.5-0.5B-Instruct/resolve/main/tokenizer_config.json"
            )
        ),
        LLMModel(
            name = "Stable Diffusion 1.5 CPU",
            url = "https://huggingface.co/xororz/sd-mnn/resolve/main/AnythingV5.zip",
            sizeBytes = 1_200_000_000L,
            modelFormat = "mnn_cpu",
            category = "image_generation"
        ),
        LLMModel(
            name = "Stable Diffusion 1.5 NPU",
            url = "https://huggingface.co/xororz/sd-qnn/resolve/main/AnythingV5_qnn2.28_8gen2.zip",
            sizeBytes = 1_100_000_000L,
            modelFormat = "qnn_npu",
            category = "image_generation"
        ),
        LLMModel(
            name = "Gecko 110M",
            url = "https://huggingface.co/litert-community/Gecko-110m-en/resolve/main/Gecko_256_quant.tflite",
            sizeBytes = 114_000_000L,
            modelFormat = "tflite",
            category = "embedding"
        ),
        LLMModel(
            name = "EmbeddingGemma 300M",
            url = "https://huggingface.co/litert-community/embeddinggemma-300m/resolve/main/embeddinggemma-300M_seq512_mixed-precision.tflite",
            sizeBytes = 179_000_000L,
            modelFormat = "tflite",
            category = "embedding"
        )
    )

    /**
     * The offered embedding models whose file is on the device.
     */
    fun downloadedEmbeddingModels(context: Context): List<LLMModel> =
        models.filter { it.category == "embedding" && it.modelFile(context).isFile }

    /**
     * The offered chat models whose files are all on the device.
     */
    fun downloadedChatModels(context: Context): List<LLMModel> =
        models.filter { it.category == "text" || it.category == "multimodal" }.filter { model ->
            val file = model.modelFile(context)
            // An extra file is looked for beside the main file, named by the last path segment of
            // its URL; for example, a URL ending in /tokenizer.json must exist as tokenizer.json
            // in the model's folder. With no extra files, all() is true and only the main file
            // matters. isFile is false for a missing path or a directory.
            file.isFile && model.additionalFiles.all { url -> file.resolveSibling(url.substringAfterLast('/')).isFile }
        }.map { it.copy(isDownloaded = true) }
}
