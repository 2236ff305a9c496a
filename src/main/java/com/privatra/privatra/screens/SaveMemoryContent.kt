package com.privatra.privatra.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privatra.privatra.data.MemoryDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Called with the edited content of [mem].
 * Launches the update of the memory document in [coroutineScope].
 */
internal class SaveMemoryContent(
    val coroutineScope: CoroutineScope,
    val context: Context,
    val mem: MemoryDocument,
    val showEditDialog: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(updatedContent: String) {
        // Each call starts a new coroutine and returns at once, without waiting for the save to
        // finish or fail.
        coroutineScope.launch(block = updateMemoryContent(context, mem, updatedContent, showEditDialog))
    }
}
