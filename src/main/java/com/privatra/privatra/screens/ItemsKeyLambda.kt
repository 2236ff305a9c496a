/*
 * Adapts a key function that takes a pair into one that takes a list index; an index outside the
 * list throws.
 */
package com.privatra.privatra.screens

import kotlin.Pair

private class ItemsKeyLambda(
    private val key: Function1<Pair<String, String>, Any?>,
    private val items: List<Pair<String, String>>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
