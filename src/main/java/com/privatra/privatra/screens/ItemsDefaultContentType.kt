/*
 * Content type function that returns null for any item.
 */
package com.privatra.privatra.screens

internal object ItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
