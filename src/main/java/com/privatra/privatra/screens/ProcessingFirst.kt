/*
 * Suspends the caller until MemoryProcessor.processing emits true, then returns true.
 */
package com.privatra.privatra.screens

import com.privatra.privatra.data.MemoryProcessor
import kotlinx.coroutines.flow.first

internal suspend fun processingFirst(): Boolean {
    return MemoryProcessor.processing.first { it }
}
