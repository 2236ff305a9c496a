/*
 * Suspends until MemoryProcessor.processing first emits true and returns that value, so any result
 * it returns is true.
 */
package com.privatra.privatra.viewmodels

import com.privatra.privatra.data.MemoryProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class ProcessingFirstCheck {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return MemoryProcessor.processing.first { it }
    }
}
