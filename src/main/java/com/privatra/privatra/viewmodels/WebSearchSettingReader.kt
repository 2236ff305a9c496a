/*
 * Reads the chat view model's web-search preference once; first() suspends until the flow emits,
 * then stops collecting.
 */
package com.privatra.privatra.viewmodels

import kotlinx.coroutines.flow.first

private class WebSearchSettingReader(private val viewModel: ChatViewModel) {
    suspend fun webSearchEnabled(): Boolean {
        return viewModel.themePreferences.webSearchEnabled.first()
    }
}
