package com.privatra.privatra.screens

/**
 * Key function that yields null for every item, whatever is passed.
 */
class ChatPaneItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ChatPaneItemsDefaultKey()
    }
}
