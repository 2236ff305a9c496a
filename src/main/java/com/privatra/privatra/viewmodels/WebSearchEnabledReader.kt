package com.privatra.privatra.viewmodels

import kotlinx.coroutines.flow.first

/** Reads the current web search setting from the theme preferences. */
class WebSearchEnabledReader(
    private val viewModel: ChatViewModel
) {
    /**
     * Takes only the current value, waiting for the first emission, and stops collecting.
     */
    suspend fun run(): Boolean = viewModel.themePreferences.webSearchEnabled.first()
}
