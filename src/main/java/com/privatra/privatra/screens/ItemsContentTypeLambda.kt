/*
 * Adapts a content type function that takes a pair into one that takes a list index.
 */
package com.privatra.privatra.screens

import kotlin.Pair

internal class ItemsContentTypeLambda(
    private val contentType: Function1<Pair<String, String>, Any?>,
    private val items: List<Pair<String, String>>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
