package com.privatra.privatra.screens

// Maps a list index to the key of the item at that index.
internal class ChatPaneKeyLookup<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : kotlin.Function1<Int, Any> {
    /**
     * The index must be within items, and keys must be unique.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
