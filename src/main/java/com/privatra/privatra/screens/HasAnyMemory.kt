/*
 * Reports whether the memory query's first emitted list is non-empty.
 */
package com.privatra.privatra.screens

import com.privatra.privatra.data.PrivaTraDatabase
import kotlinx.coroutines.flow.first

suspend fun hasAnyMemory(db: PrivaTraDatabase): Boolean {
    return db.memoryDao().getAllMemory().first().isNotEmpty()
}
