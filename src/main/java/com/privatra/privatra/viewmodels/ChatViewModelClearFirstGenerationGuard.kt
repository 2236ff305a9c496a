/*
 * Launches a coroutine in the receiver scope that waits three seconds, then sets the view model's
 * firstGenerationSinceLoad flag to false and logs the new model's name.
 */
package com.privatra.privatra.viewmodels

import android.util.Log
import com.privatra.privatra.data.LLMModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchClearFirstGenerationGuard(viewModel: ChatViewModel, newModel: LLMModel) = launch {
            // Clear the guard flag after a delay
            delay(3000)
            viewModel.firstGenerationSinceLoad = false
            Log.d("ChatViewModel", "Cleared first generation guard for model: ${newModel.name}")
        }
