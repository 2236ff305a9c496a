/*
 * Builds an LLM wrapper from the given create input and returns the builder's Result as is.
 */
package com.privatra.privatra.inference

import com.midanix.sdk.LlmWrapper
import com.midanix.sdk.bean.LlmCreateInput

internal class NpuProbeBuildTask(private val createInput: LlmCreateInput) {
	suspend fun build(): Result<LlmWrapper> {
		return LlmWrapper.builder()
			.llmCreateInput(createInput)
			.build()
	}
}
