/*
 * Reports whether the database holds at least one memory, based on the memory list's first
 * emission.
 */
package com.privatra.privatra.viewmodels

import com.privatra.privatra.data.PrivaTraDatabase
import kotlinx.coroutines.flow.first

internal suspend fun hasAnyMemory(db: PrivaTraDatabase): Boolean {
    val memories = db.memoryDao().getAllMemory().first()
    return memories.isNotEmpty()
}
