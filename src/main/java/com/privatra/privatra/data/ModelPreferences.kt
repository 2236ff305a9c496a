/*
 * Stores one ModelConfig per model name as a Gson-written JSON string in the model_configs
 * DataStore. Every call reads or edits the store directly, and nothing is held in memory between
 * calls.
 */
package com.privatra.privatra.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.first

private val Context.modelConfigDataStore: DataStore<Preferences> by preferencesDataStore(name = "model_configs")

/**
 * Per-model settings, stored as JSON under the model's name.
 */
class ModelPreferences(context: Context) {
    private val dataStore = context.modelConfigDataStore
    private val gson = Gson()

    // Reads a single snapshot with first(), so the result doesn't follow later edits; null when
    // nothing was saved under this name.
    suspend fun getModelConfig(modelName: String): ModelConfig? =
        dataStore.data.first()[stringPreferencesKey(modelName)]?.let { gson.fromJson(it, ModelConfig::class.java) }

    suspend fun setModelConfig(modelName: String, config: ModelConfig) {
        dataStore.edit { it[stringPreferencesKey(modelName)] = gson.toJson(config) }
    }

    suspend fun removeModelConfig(modelName: String) {
        dataStore.edit { it.remove(stringPreferencesKey(modelName)) }
    }
}
