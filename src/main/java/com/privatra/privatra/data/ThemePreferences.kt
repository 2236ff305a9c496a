package com.privatra.privatra.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// One DataStore per process: the delegate keeps a single instance for the file, as DataStore
// requires.
private val Context.themeDataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_preferences")

/**
 * App-wide settings. Each one is read as a Flow, so screens follow a change at once.
 */
class ThemePreferences(context: Context) {
    private val dataStore = context.themeDataStore

    val themeMode: Flow<ThemeMode> = dataStore.data.map { prefs ->
        // A value written by an older version that no longer names an entry falls back to SYSTEM.
        prefs[THEME_MODE]?.let { saved -> ThemeMode.entries.firstOrNull { it.name == saved } } ?: ThemeMode.SYSTEM
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { it[THEME_MODE] = mode.name }
    }

    /**
     * The saved language tag, or null to follow the device's language.
     */
    fun getAppLanguage(): Flow<String?> = dataStore.data.map { it[APP_LANGUAGE] }

    suspend fun setAppLanguage(language: String?) {
        dataStore.edit { prefs ->
            if (language == null) prefs.remove(APP_LANGUAGE) else prefs[APP_LANGUAGE] = language
        }
    }

    // Read as a property and through its getter form; the JVM name keeps the two apart.
    @get:JvmName("webSearchEnabledFlow")
    val webSearchEnabled: Flow<Boolean> = dataStore.data.map { it[WEB_SEARCH_ENABLED] ?: false }

    fun getWebSearchEnabled(): Flow<Boolean> = webSearchEnabled

    fun getAutoReadoutEnabled(): Flow<Boolean> = dataStore.data.map { it[AUTO_READOUT_ENABLED] ?: false }

    suspend fun setWebSearchEnabled(enabled: Boolean) {
        dataStore.edit { it[WEB_SEARCH_ENABLED] = enabled }
    }

    suspend fun setAutoReadoutEnabled(enabled: Boolean) {
        dataStore.edit { it[AUTO_READOUT_ENABLED] = enabled }
    }

    val memoryEnabled: Flow<Boolean> = dataStore.data.map { it[MEMORY_ENABLED] ?: false }

    val embeddingEnabled: Flow<Boolean> = dataStore.data.map { it[EMBEDDING_ENABLED] ?: false }

    /**
     * The name of the embedding model that memory is embedded with, or null before one is chosen.
     */
    val selectedEmbeddingModel: Flow<String?> = dataStore.data.map { it[SELECTED_EMBEDDING_MODEL] }

    val githubStars: Flow<Int?> = dataStore.data.map { it[GITHUB_STARS] }

    suspend fun setMemoryEnabled(enabled: Boolean) {
        dataStore.edit { it[MEMORY_ENABLED] = enabled }
    }

    suspend fun setEmbeddingEnabled(enabled: Boolean) {
        dataStore.edit { it[EMBEDDING_ENABLED] = enabled }
    }

    suspend fun setSelectedEmbeddingModel(name: String) {
        dataStore.edit { it[SELECTED_EMBEDDING_MODEL] = name }
    }

    suspend fun setGithubStars(stars: Int) {
        dataStore.edit { it[GITHUB_STARS] = stars }
    }

    /**
     * The Hugging Face token sent with downloads, or null when none is set.
     */
    val hfToken: Flow<String?> = dataStore.data.map { it[HF_TOKEN] }

    suspend fun setHfToken(token: String) {
        dataStore.edit { if (token.isBlank()) it.remove(HF_TOKEN) else it[HF_TOKEN] = token.trim() }
    }

    private companion object {
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val WEB_SEARCH_ENABLED = booleanPreferencesKey("web_search_enabled")
        val AUTO_READOUT_ENABLED = booleanPreferencesKey("auto_readout_enabled")
        val HF_TOKEN = stringPreferencesKey("hf_token")
        val MEMORY_ENABLED = booleanPreferencesKey("memory_enabled")
        val EMBEDDING_ENABLED = booleanPreferencesKey("embedding_enabled")
        val SELECTED_EMBEDDING_MODEL = stringPreferencesKey("selected_embedding_model")
        val GITHUB_STARS = intPreferencesKey("github_stars")
    }
}
