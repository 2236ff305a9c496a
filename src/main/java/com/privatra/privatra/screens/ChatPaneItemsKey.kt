/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.privatra.privatra.screens

class ChatPaneItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
