package com.privatra.privatra.screens

// Maps a list index to the content type of the item at that index.
private class ChatPaneContentTypeLookup<T>(
    private val contentType: (item: T) -> Any,
    private val items: List<T>
) : kotlin.Function1<Int, Any> {
    /**
     * Items with equal content types can reuse each other's layouts.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
