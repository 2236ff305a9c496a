package com.privatra.privatra.screens

import com.privatra.privatra.data.MemoryDocument

/**
 * Returns `null` for all items — the default content type used by [LazyColumn.items]
 * for the memory card list.
 */
object NullContentType : (MemoryDocument) -> Any? {
    /**
     * Every card shares one type, so Compose may reuse any card's composition.
     */
    override fun invoke(mem: MemoryDocument): Any? = null
}
