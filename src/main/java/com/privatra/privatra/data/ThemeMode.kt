package com.privatra.privatra.data

/**
 * SYSTEM follows the device's dark-mode setting; LIGHT and DARK override it.
 */
enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM
}
