/*
 * Wipes all stored memories by deleting the database's memory rows and chunks, clearing the RAG
 * manager's global documents, and then showing a short confirmation toast.
 */
package com.privatra.privatra.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.privatra.privatra.R
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.embedding.RagServiceManager
import kotlinx.coroutines.CoroutineScope

internal class ClearMemoriesLambda(private val context: Context) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val db = PrivaTraDatabase.getDatabase(context)
        val ragManager = RagServiceManager.getInstance(context)
        try {
            db.memoryDao().deleteAll()
            db.memoryDao().deleteAllChunks()
            ragManager.clearGlobalDocuments()
            Toast.makeText(context, context.getString(R.string.memory_cleared), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure here is only logged: no toast is shown, and any steps that already ran
            // stay done.
            Log.w("SettingsScreen", "Failed to clear memories: ${e.message}")
        }
    }
}
