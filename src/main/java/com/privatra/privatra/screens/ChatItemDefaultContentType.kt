package com.privatra.privatra.screens

/** Default content type for lazy list items — always returns null. */
internal object ChatItemDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Null puts every item under one shared, unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
