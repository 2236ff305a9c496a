/*
 * Builds each requested view model, passing the application context rather than the given one, and
 * the application's shared inference service to those that generate. Only ChatViewModel gets the
 * repository. A class not listed makes create throw.
 */
package com.privatra.privatra.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.repository.ChatRepository

/**
 * Builds the screens' view models with the app's shared repository.
 */
class ChatViewModelFactory(
    private val app: PrivaTraApplication,
    private val repository: ChatRepository,
    private val context: Context
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        ChatViewModel::class.java -> ChatViewModel(context.applicationContext, repository, app.inferenceService)
        ModelDownloadViewModel::class.java -> ModelDownloadViewModel(context.applicationContext)
        // Like most branches below, this passes the application's single inference service, so
        // these view models share one engine.
        VibeCoderViewModel::class.java -> VibeCoderViewModel(context.applicationContext, app.inferenceService)
        WritingAidViewModel::class.java -> WritingAidViewModel(context.applicationContext, app.inferenceService)
        TranslatorViewModel::class.java -> TranslatorViewModel(context.applicationContext, app.inferenceService)
        TranscriberViewModel::class.java -> TranscriberViewModel(context.applicationContext, app.inferenceService)
        ScamDetectorViewModel::class.java -> ScamDetectorViewModel(context.applicationContext, app.inferenceService)
        VibeVoiceViewModel::class.java -> VibeVoiceViewModel(context.applicationContext, app.inferenceService)
        else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    } as T
}
