package com.privatra.privatra.screens

/**
 * Content type function that yields null for every item, whatever is passed.
 */
object ChatPaneItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
