package com.privatra.privatra.screens

import com.privatra.privatra.data.ChatEntity

// Maps a list index to the key of the item at that index
private class ItemKeyProvider(
    private val key: (ChatEntity) -> Any,
    private val items: List<ChatEntity>
) : (Int) -> Any {
    /**
     * Compose requires each key to be unique; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
