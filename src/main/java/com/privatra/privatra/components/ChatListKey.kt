/*
 * Adapts an item-to-key lambda into an index-to-key lambda over items.
 */
package com.privatra.privatra.components

class ChatListKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
