package com.privatra.privatra.screens

/**
 * Every item gets a null content type, putting all rows in one type.
 */
private object NullItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
