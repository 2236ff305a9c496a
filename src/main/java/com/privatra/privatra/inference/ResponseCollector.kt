/*
 * Appends each emitted string chunk, in arrival order, to a caller-owned StringBuilder.
 */
package com.privatra.privatra.inference

import kotlinx.coroutines.flow.FlowCollector

private class ResponseCollector(private val sb: StringBuilder) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        sb.append(value)
    }
}
