package com.privatra.privatra.screens

/**
 * Content type function that yields null for every item, whatever is passed.
 */
class ChatPaneItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ChatPaneItemsDefaultContentType()
    }
}
