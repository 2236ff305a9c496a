/*
 * Builds an LLM wrapper from the given create input and returns the builder's Result unchanged, so
 * the caller handles any failure.
 */
package com.privatra.privatra.inference

import com.midanix.sdk.LlmWrapper
import com.midanix.sdk.bean.LlmCreateInput

internal class LlmBuildTask(private val createInput: LlmCreateInput) {
    suspend fun build(): Result<LlmWrapper> {
        return LlmWrapper.builder()
            .llmCreateInput(createInput)
            .build()
    }
}
