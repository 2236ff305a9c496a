/*
 * Rewrites each stored memory's metadata to the label "uploaded" or "pasted". It checks the app's
 * current localized upload and paste strings first, then falls back to fixed substrings. Each
 * matching memory is updated on its own, and anything unmatched is left unchanged.
 */
package com.privatra.privatra.screens

import android.content.Context
import com.privatra.privatra.R
import com.privatra.privatra.data.PrivaTraDatabase
import kotlinx.coroutines.flow.first

/**
 * Normalizes the stored upload source of existing memories to "uploaded" or "pasted".
 */
internal suspend fun migrateMemoryUploadSources(context: Context) {
    val db = PrivaTraDatabase.getDatabase(context)
    // first() takes only the current list from the flow, so memories added later are not seen by
    // this pass.
    val existingMemories = db.memoryDao().getAllMemory().first()

    for (memory in existingMemories) {
        // Computed once per memory and reused by every case-insensitive check below.
        val metadataLower = memory.metadata.lowercase()

        // The upload check runs before the paste check, so metadata matching both becomes
        // "uploaded".
        if (memory.metadata == context.getString(R.string.global_memory_uploaded_by) ||
            metadataLower == context.getString(R.string.global_memory_uploaded_by).lowercase()
        ) {
            db.memoryDao().update(
                memory.copy(
                    metadata = "uploaded"
                )
            )
        } else if (memory.metadata == context.getString(R.string.global_memory_pasted_by) ||
            metadataLower == context.getString(R.string.global_memory_pasted_by).lowercase()
        ) {
            db.memoryDao().update(
                memory.copy(
                    metadata = "pasted"
                )
            )
        }
        // Fall back to matching other localized stored values
        else if (metadataLower.contains("uploaded") || metadataLower.contains("uploaded to") || metadataLower.contains("file saved") ||
            metadataLower.contains("subido") || metadataLower.contains("enviado") || metadataLower.contains("télévers") || metadataLower.contains("enregistr") ||
            metadataLower.contains("hochgeladen") || metadataLower.contains("загруз")
        ) {
            // Values that already read "uploaded" match here too, so running this again rewrites
            // them to the same value.
            db.memoryDao().update(
                memory.copy(
                    metadata = "uploaded"
                )
            )
        } else if (metadataLower.contains("pasted") || metadataLower.contains("pegad") || metadataLower.contains("colad") || metadataLower.contains("coll") || metadataLower.contains("eingef") || metadataLower.contains("встав")) {
            // Reached only when no upload substring matched.
            db.memoryDao().update(
                memory.copy(
                    metadata = "pasted"
                )
            )
        }
    }
}
