package com.privatra.privatra.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Stores each emitted error-dialog info pair in the screen's state. */
internal class ErrorDialogInfoCollector(
    private val errorDialogInfo: MutableState<Pair<String, String>?>,
) : FlowCollector<Pair<String, String>?> {
    /**
     * A null value is stored too, clearing any earlier pair.
     */
    override suspend fun emit(value: Pair<String, String>?) {
        errorDialogInfo.value = value
    }
}
