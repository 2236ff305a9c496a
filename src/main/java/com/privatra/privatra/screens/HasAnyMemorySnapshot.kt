/*
 * Reports whether the memory flow's first emission holds at least one entry.
 */
package com.privatra.privatra.screens

import com.privatra.privatra.data.PrivaTraDatabase
import kotlinx.coroutines.flow.first

private suspend fun hasAnyMemorySnapshot(db: PrivaTraDatabase): Boolean {
    return db.memoryDao().getAllMemory().first().isNotEmpty()
}
