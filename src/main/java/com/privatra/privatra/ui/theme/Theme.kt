/*
 * Builds the app's Material 3 theme. PrivaTraTheme turns a ThemeMode into a dark or light flag,
 * then chooses between the platform's dynamic schemes and the two fixed schemes defined here. It
 * tints the system bars to match and passes the scheme, with Typography and Shapes, to
 * MaterialTheme. The fixed schemes are built once at file level from the Color.kt palette, and
 * each role is paired with an on-color from the same family. The dark flag is resolved first
 * because both the scheme choice and the bar icon contrast depend on it.
 */
package com.privatra.privatra.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.privatra.privatra.data.ThemeMode

// Dark color scheme
private val MD3DarkColorScheme = darkColorScheme(
    // Primary palette
    primary = Primary80,
    onPrimary = Primary20,
    primaryContainer = Primary30,
    onPrimaryContainer = Primary90,
    inversePrimary = Primary40,
    
    // Secondary palette
    secondary = Secondary80,
    onSecondary = Secondary20,
    secondaryContainer = Secondary30,
    onSecondaryContainer = Secondary90,
    
    // Tertiary palette
    tertiary = Tertiary80,
    onTertiary = Tertiary20,
    tertiaryContainer = Tertiary30,
    onTertiaryContainer = Tertiary90,
    
    // Background and surface
    background = Neutral10,
    onBackground = Neutral90,
    surface = Neutral10,
    onSurface = Neutral90,
    surfaceVariant = Neutral30,
    onSurfaceVariant = Neutral80,
    
    // Inverse surface (for snackbars, etc.)
    inverseSurface = Neutral90,
    inverseOnSurface = Neutral20,
    
    // Error colors
    error = Error80,
    onError = Error20,
    errorContainer = Error30,
    onErrorContainer = Error90,
    
    // Outline and borders
    outline = Neutral60,
    outlineVariant = Neutral30,
    
    // Scrim for overlays
    scrim = Neutral0,
    
    // Surface bright/dim
    surfaceBright = Neutral24,
    surfaceDim = Neutral6,
    
    // Surface container hierarchy
    surfaceContainer = Neutral12,
    surfaceContainerHigh = Neutral17,
    surfaceContainerHighest = Neutral22,
    surfaceContainerLow = Neutral10,
    surfaceContainerLowest = Neutral4
)

// Light color scheme
private val MD3LightColorScheme = lightColorScheme(
    // Primary palette
    primary = Primary40,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Primary90,
    onPrimaryContainer = Primary10,
    inversePrimary = Primary80,
    
    // Secondary palette
    secondary = Secondary40,
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Secondary90,
    onSecondaryContainer = Secondary10,
    
    // Tertiary palette
    tertiary = Tertiary40,
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Tertiary90,
    onTertiaryContainer = Tertiary10,
    
    // Background and surface
    background = Neutral99,
    onBackground = Neutral10,
    surface = Neutral99,
    onSurface = Neutral10,
    surfaceVariant = Neutral90,
    onSurfaceVariant = Neutral30,
    
    // Inverse surface (for snackbars, etc.)
    inverseSurface = Neutral20,
    inverseOnSurface = Neutral95,
    
    // Error colors
    error = Error40,
    onError = Color(0xFFFFFFFF),
    errorContainer = Error90,
    onErrorContainer = Error10,
    
    // Outline and borders
    outline = Neutral50,
    outlineVariant = Neutral80,
    
    // Scrim for overlays
    scrim = Neutral0,
    
    // Surface bright/dim
    surfaceBright = Neutral98,
    surfaceDim = Neutral87,
    
    // Surface container hierarchy
    surfaceContainer = Neutral94,
    surfaceContainerHigh = Neutral92,
    surfaceContainerHighest = Neutral90,
    surfaceContainerLow = Neutral96,
    surfaceContainerLowest = Color(0xFFFFFFFF)
)

/**
 * Main theme composable; also tints the system bars to the surface color.
 */
@Composable
fun PrivaTraTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // SYSTEM reads isSystemInDarkTheme during composition, so a change to the device setting
    // re-themes the UI. LIGHT and DARK ignore the device setting.
    val darkTheme = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    
    // Dynamic color is available on Android 12+
    val colorScheme = when {
        // Dynamic schemes win whenever allowed: on API 31 or later with dynamicColor true, the
        // mode still picks dark or light, but the Color.kt palette is not used. Example: DARK mode
        // on API 30 falls through to MD3DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> MD3DarkColorScheme
        else -> MD3LightColorScheme
    }
    
    val view = LocalView.current
    // isInEditMode is true in layout previews, so the window tinting below is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the window bars follow the scheme
        // each time the theme recomposes.
        SideEffect {
            val window = (view.context as Activity).window
            // Both bars take the surface color so they match the app's background surface.
            window.statusBarColor = colorScheme.surface.toArgb()
            window.navigationBarColor = colorScheme.surface.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // A light bar appearance gives dark icons, so it is enabled only for the light
                // theme. This keeps the icons readable against the surface color set above.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // Shapes here is the package-level scale from Shape.kt, not the Material type of the same
    // name. The content lambda is composed inside MaterialTheme, so its theme lookups see this
    // scheme.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        shapes = Shapes,
        content = content
    )
}
