/*
 * Turns a per-chat content-type function into an index-based one by applying it to items[index].
 */
package com.privatra.privatra.screens

import com.privatra.privatra.data.ChatEntity

private class ItemContentTypeProvider(
    private val contentType: (ChatEntity) -> Any,
    private val items: List<ChatEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
