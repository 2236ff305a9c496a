/*
 * One web search hit, with source defaulting to empty when not given.
 */
package com.privatra.privatra.websearch

data class SearchResult(
    val title: String,
    val snippet: String,
    val url: String,
    val source: String = ""
)
