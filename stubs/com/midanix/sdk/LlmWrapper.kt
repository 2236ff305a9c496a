// Stand-in for the on-device engine SDK com.midanix.sdk (not served; its engines are native
// Android code). Only the members the app calls. build() fails like the engine when the model
// file is missing, or when the NPU plugin is asked for (this machine has no NPU). The reply is
// computed from the last "user:" line, a word per token, cut at maxTokens; the session keeps
// counting tokens, and once a prompt no longer fits in nCtx the stream completes with no token,
// as a full context window does, until reset() empties it.
package com.midanix.sdk

import com.midanix.sdk.bean.LlmCreateInput
import com.midanix.sdk.bean.LlmStreamResult
import com.midanix.sdk.bean.PluginIdValue
import com.midanix.sdk.bean.VlmCreateInput
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

open class LlmWrapper internal constructor(private val nCtx: Int) {
    private var usedTokens = 0

    @Volatile
    private var stopped = false

    class Builder internal constructor() {
        private var input: LlmCreateInput? = null

        fun llmCreateInput(input: LlmCreateInput): Builder = apply { this.input = input }

        suspend fun build(): Result<LlmWrapper> = runCatching {
            val input = checkNotNull(input) { "llmCreateInput is required" }
            checkModel(input.modelPath, input.pluginId)
            LlmWrapper(input.nCtx)
        }
    }

    fun generateStreamFlow(prompt: String, maxTokens: Int): Flow<LlmStreamResult> = generate(prompt, "", maxTokens)

    internal fun generate(prompt: String, suffix: String, maxTokens: Int): Flow<LlmStreamResult> = flow {
        stopped = false
        val promptTokens = prompt.split(Regex("\\s+")).count { it.isNotEmpty() }
        if (usedTokens + promptTokens < nCtx) {
            usedTokens += promptTokens
            val lastUserLine = prompt.lines().lastOrNull { it.startsWith("user:") }?.removePrefix("user:")?.trim() ?: prompt.trim()
            for ((i, word) in "Answer: $lastUserLine$suffix".split(" ").take(maxTokens).withIndex()) {
                if (stopped || usedTokens >= nCtx) break
                usedTokens++
                emit(LlmStreamResult.Token(if (i == 0) word else " $word"))
            }
        }
        emit(LlmStreamResult.Completed)
    }

    suspend fun stopStream() {
        stopped = true
    }

    fun reset() {
        usedTokens = 0
    }

    fun destroy() {
        stopped = true
    }

    companion object {
        fun builder(): Builder = Builder()

        internal fun checkModel(modelPath: String, pluginId: String) {
            check(File(modelPath).isFile) { "Model file not found: $modelPath" }
            check(pluginId != PluginIdValue.NPU.value) { "NPU plugin is not available on this device" }
        }
    }
}

class VlmWrapper internal constructor(nCtx: Int) : LlmWrapper(nCtx) {
    /** Each image must be a readable file; the reply names how many were seen. */
    fun generateStreamFlow(prompt: String, imagePaths: List<String>, maxTokens: Int): Flow<LlmStreamResult> {
        imagePaths.forEach { check(File(it).isFile) { "Image not found: $it" } }
        return generate(prompt, " (${imagePaths.size} image)", maxTokens)
    }

    class Builder internal constructor() {
        private var input: VlmCreateInput? = null

        fun vlmCreateInput(input: VlmCreateInput): Builder = apply { this.input = input }

        suspend fun build(): Result<VlmWrapper> = runCatching {
            val input = checkNotNull(input) { "vlmCreateInput is required" }
            checkModel(input.modelPath, input.pluginId)
            VlmWrapper(input.nCtx)
        }
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
