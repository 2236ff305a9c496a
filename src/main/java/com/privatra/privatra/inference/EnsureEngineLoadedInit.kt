/*
 * Runs engine initialization on the Default dispatcher, suspending the caller until it finishes.
 */
package com.privatra.privatra.inference

import com.google.ai.edge.litertlm.Engine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initializeEngine(newEngine: Engine) {
    withContext(Dispatchers.Default) { newEngine.initialize() }
}
