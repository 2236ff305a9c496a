package com.privatra.privatra.inference

/**
 * Markers around a model's thinking text in a streamed reply, so the UI can show it apart from
 * the answer. Zero-width spaces keep them from colliding with text a model writes.
 */
const val THINK_START = "\u200B\u200BTHINK\u200B\u200B"
const val THINK_END = "\u200B\u200BENDTHINK\u200B\u200B"
