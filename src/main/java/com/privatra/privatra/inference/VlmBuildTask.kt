/*
 * Builds a VLM wrapper from the given create input and hands back the builder's Result, leaving
 * failure handling to the caller.
 */
package com.privatra.privatra.inference

import com.midanix.sdk.VlmWrapper
import com.midanix.sdk.bean.VlmCreateInput

internal class VlmBuildTask(private val vlmCreateInput: VlmCreateInput) {
    suspend fun build(): Result<VlmWrapper> {
        return VlmWrapper.builder()
            .vlmCreateInput(vlmCreateInput)
            .build()
    }
}
