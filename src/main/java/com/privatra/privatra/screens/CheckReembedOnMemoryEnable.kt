package com.privatra.privatra.screens

import android.content.Context
import com.privatra.privatra.data.PrivaTraDatabase
import kotlinx.coroutines.flow.first

/**
 * Check if re-embedding is needed when memory is enabled.
 * Triggers re-embedding automatically if there's existing memory content.
 */
internal suspend fun checkReembedOnMemoryEnable(
    context: Context,
    showReembedDialogGlobal: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val themePreferences = com.privatra.privatra.data.ThemePreferences(context)
        val embeddingEnabled = themePreferences.embeddingEnabled.first()
        val selectedEmbeddingModel = themePreferences.selectedEmbeddingModel.first()

        // Only proceed if embedding is enabled and a model is selected
        if (!embeddingEnabled || selectedEmbeddingModel.isNullOrBlank()) {
            return
        }

        val db = PrivaTraDatabase.getDatabase(context)

        // Check if there is any memory content to re-embed
        val hasMemoryContent = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Memory presence is checked before the per-model check, so an empty store returns
            // early without running needsReembed.
            hasAnyMemory(db)
        }

        if (!hasMemoryContent) {
            return
        }

        // Check if re-embedding is actually needed for the selected model
        val reembedNeeded = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            needsReembed(db, selectedEmbeddingModel)
        }

        if (!reembedNeeded) {
            return
        }

        // Show re-embedding dialog globally
        showReembedDialogGlobal.value = true

        // Trigger re-embedding
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // The dialog flag is set before this switch to IO, so it is written on the caller's
            // context; the same state is passed on to triggerReembed.
            triggerReembed(context, db, showReembedDialogGlobal)
        }
    } catch (e: Exception) {
        // Any failure is only logged, so enabling memory never throws from here.
        android.util.Log.w("SettingsScreen", "Failed to check/trigger re-embedding on memory enable: ${e.message}")
    }
}
