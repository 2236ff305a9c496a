package com.privatra.privatra.screens

import com.privatra.privatra.data.MessageEntity

/**
 * Item key provider for [androidx.compose.foundation.lazy.LazyListScope.items].
 * Maps a list index to the key of the item at that position.
 */
internal class ChatItemKey(
    private val key: Function1<MessageEntity, Any>,
    private val items: List<MessageEntity>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or the lookup throws. Lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
