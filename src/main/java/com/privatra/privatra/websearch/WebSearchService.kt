package com.privatra.privatra.websearch

/**
 * Interface for web search providers.
 * Implementations should perform a web search and return a list of search results.
 */
interface WebSearchService {
    /**
     * Perform a web search with the given query.
     * @param query The search query
     * @param maxResults Maximum number of results to return (default: 5)
     * @return List of search results
     */
    suspend fun search(query: String, maxResults: Int = 5): List<SearchResult>
}
