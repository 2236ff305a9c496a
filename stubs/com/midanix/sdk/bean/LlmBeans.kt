// Stand-in for the on-device engine SDK com.midanix.sdk (not served): the input and result types
// that the app's calls use.
package com.midanix.sdk.bean

class LlmCreateInput(val modelPath: String, val pluginId: String, val deviceId: String? = null, val nCtx: Int = 2048)

class VlmCreateInput(val modelPath: String, val pluginId: String, val deviceId: String? = null, val nCtx: Int = 2048)

sealed class LlmStreamResult {
    class Token(val text: String) : LlmStreamResult()

    object Completed : LlmStreamResult()

    class Error(val throwable: Throwable) : LlmStreamResult()
}
