package com.privatra.privatra.screens

import com.privatra.privatra.data.MemoryDocument

/** Returns the content type of the item at index [i] in [items], as computed by [contentType], for [LazyColumn]. */
class ItemContentTypeLookup(
    val contentType: (MemoryDocument) -> Any?,
    val items: List<MemoryDocument>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when [i] is outside [items]; a null result is a valid type.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
