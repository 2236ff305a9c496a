package com.privatra.privatra.screens

import com.privatra.privatra.data.MemoryDocument

/** Returns the key of the item at index [i] in [items], as computed by [key], used as a [LazyColumn] key. */
class ItemKeyLookup(
    val key: (MemoryDocument) -> Any,
    val items: List<MemoryDocument>
) : (Int) -> Any {
    /**
     * Lazy list keys must be unique; an index outside [items] throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
