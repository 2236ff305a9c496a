/*
 * Suspends until GithubRepository.refreshStars finishes, passing the given ThemePreferences
 * through unchanged.
 */
package com.privatra.privatra.screens

import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.repository.GithubRepository

internal suspend fun refreshGithubStars(preferences: ThemePreferences) {
    GithubRepository.refreshStars(preferences)
}
