/*
 * Closes the global reembed dialog, then shows a short toast built from the
 * reembedding_memory_done string.
 */
package com.privatra.privatra.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privatra.privatra.R

internal suspend fun reembedDone(context: Context, showReembedDialogGlobal: MutableState<Boolean>) {
// Composables reading this shared state stop showing the dialog.
showReembedDialogGlobal.value = false
android.widget.Toast.makeText(
context,
context.getString(R.string.reembedding_memory_done),
android.widget.Toast.LENGTH_SHORT
).show()
}
