package com.privatra.privatra.components

// Default contentType lambda that returns null; one shared instance.
val ChatListNullContentType: (Any?) -> Any? = { null }
