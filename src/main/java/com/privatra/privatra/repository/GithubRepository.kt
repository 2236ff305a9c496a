package com.privatra.privatra.repository

import com.privatra.privatra.data.ThemePreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The project's star count on GitHub, kept in the preferences for the About section. baseUrl is
 * there so a local server can stand in for GitHub's API.
 */
class GithubRepository(private val baseUrl: String = "https://api.github.com") {
    suspend fun refresh(preferences: ThemePreferences) {
        val stars = withContext(Dispatchers.IO) {
            val connection = URL("$baseUrl/repos/$REPOSITORY").openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept", "application/vnd.github+json")
            try {
                JSONObject(connection.inputStream.bufferedReader().readText()).getInt("stargazers_count")
            } finally {
                connection.disconnect()
            }
        }
        preferences.setGithubStars(stars)
    }

    companion object {
        const val REPOSITORY = "privatra/privatra"

        // The repository the app asks; a run can point it at another server.
        var current = GithubRepository()

        suspend fun refreshStars(preferences: ThemePreferences) = current.refresh(preferences)
    }
}
