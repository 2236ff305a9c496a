/*
 * Adapts an item-to-contentType lambda into an index-based one over items.
 */
package com.privatra.privatra.components

class CreatorListContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
