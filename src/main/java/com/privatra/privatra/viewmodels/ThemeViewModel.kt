package com.privatra.privatra.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privatra.privatra.data.ThemeMode
import com.privatra.privatra.data.ThemePreferences
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Theme and language as StateFlows, so the activity can compose with a value before the
 * preferences file has been read.
 */
class ThemeViewModel(context: Context) : ViewModel() {
    private val preferences = ThemePreferences(context)

    val themeMode: StateFlow<ThemeMode> =
        preferences.themeMode.stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)

    val appLanguage: StateFlow<String?> =
        preferences.getAppLanguage().stateIn(viewModelScope, SharingStarted.Eagerly, null)
}
