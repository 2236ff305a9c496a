package com.privatra.privatra.screens

// Default content type for list items: always null.
private class ChatPaneNullContentType : kotlin.Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override operator fun invoke(item: Any?) = null
}
