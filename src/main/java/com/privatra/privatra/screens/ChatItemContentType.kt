package com.privatra.privatra.screens

import com.privatra.privatra.data.MessageEntity

/**
 * Content-type provider for lazy list items.
 * Maps a list index to the content type of the item at that position.
 */
internal class ChatItemContentType(
    private val contentType: Function1<MessageEntity, Any?>,
    private val items: List<MessageEntity>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items. Items with equal types may reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
