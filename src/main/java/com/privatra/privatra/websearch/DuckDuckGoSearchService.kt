package com.privatra.privatra.websearch

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Searches through DuckDuckGo's HTML results page, which needs no key. baseUrl is there so a
 * local server can stand in for the real site.
 */
class DuckDuckGoSearchService(private val baseUrl: String = "https://html.duckduckgo.com") : WebSearchService {
    override suspend fun search(query: String, maxResults: Int): List<SearchResult> = withContext(Dispatchers.IO) {
        val connection = URL("$baseUrl/html/?q=" + URLEncoder.encode(query, "UTF-8")).openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", "Mozilla/5.0")
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        val html = try {
            connection.inputStream.bufferedReader().readText()
        } finally {
            connection.disconnect()
        }
        val snippets = SNIPPET.findAll(html).map { plain(it.groupValues[1]) }.toList()
        LINK.findAll(html).take(maxResults).mapIndexed { i, match ->
            SearchResult(plain(match.groupValues[2]), snippets.getOrElse(i) { "" }, targetUrl(match.groupValues[1]), "DuckDuckGo")
        }.toList()
    }

    // Result links go through a redirect that carries the target in its uddg parameter.
    private fun targetUrl(href: String): String =
        href.substringAfter("uddg=", "").substringBefore('&').takeIf { it.isNotEmpty() }?.let { URLDecoder.decode(it, "UTF-8") } ?: href

    private fun plain(html: String): String =
        html.replace(Regex("<[^>]+>"), "").replace("&amp;", "&").replace("&quot;", "\"").replace("&#x27;", "'").trim()

    private companion object {
        val LINK = Regex("""<a[^>]*class="result__a"[^>]*href="([^"]*)"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL)
        val SNIPPET = Regex("""<a[^>]*class="result__snippet"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL)
    }
}
