/*
 * Defines the fixed ARGB colors that Theme.kt combines into its two built-in color schemes. Each
 * family (Primary, Secondary, Tertiary, Neutral, Error) is a set of tones keyed by a numeric
 * suffix, and the schemes pick a tone per role, for example tone 80 as primary in dark mode and
 * tone 40 in light mode. These values only reach the screen when dynamic color is off or the
 * device runs below Android 12.
 */
package com.privatra.privatra.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color palette used by the app theme.
 */

// Primary colors
val Primary80: Color = Color(0xFFBDB5FF)
val Primary40: Color = Color(0xFF5946D2)
val Primary20: Color = Color(0xFF3F2A9B)
val Primary10: Color = Color(0xFF21005D)
val Primary30: Color = Color(0xFF4A378B)
val Primary90: Color = Color(0xFFE1DFFF)

// Secondary colors
val Secondary80: Color = Color(0xFF95D5D0)
val Secondary40: Color = Color(0xFF00A693)
val Secondary20: Color = Color(0xFF00695C)
val Secondary10: Color = Color(0xFF002117)
val Secondary30: Color = Color(0xFF00513C)
val Secondary90: Color = Color(0xFFB1F1E8)

// Tertiary colors - Warm amber accent
val Tertiary80: Color = Color(0xFFFFCC95)
val Tertiary40: Color = Color(0xFFFF8F00)
val Tertiary20: Color = Color(0xFFE65100)
val Tertiary10: Color = Color(0xFF380E00)
val Tertiary30: Color = Color(0xFF8F4700)
val Tertiary90: Color = Color(0xFFFFDCC0)

// Neutral/Surface colors
val Neutral10: Color = Color(0xFF191529)
/**
 * Neutral4 through Neutral24 feed only the dark scheme's surfaceDim, surfaceBright and surface
 * container hierarchy, which runs from Neutral4 (lowest) to Neutral22 (highest).
 */
val Neutral12: Color = Color(0xFF1D1A2D)
val Neutral17: Color = Color(0xFF231F34)
val Neutral20: Color = Color(0xFF2E2A41)
val Neutral22: Color = Color(0xFF2A2639)
val Neutral24: Color = Color(0xFF2E2A3F)
val Neutral30: Color = Color(0xFF464258)
val Neutral40: Color = Color(0xFF5F5A70)
val Neutral90: Color = Color(0xFFE7E1F5)
val Neutral95: Color = Color(0xFFF5F1FF)
val Neutral99: Color = Color(0xFFFFFBFF)
val Neutral0: Color = Color(0xFF000000)
val Neutral4: Color = Color(0xFF0F0D13)
val Neutral6: Color = Color(0xFF141218)
val Neutral50: Color = Color(0xFF787389)
val Neutral60: Color = Color(0xFF938EA4)
val Neutral70: Color = Color(0xFFAFA9BF)
val Neutral80: Color = Color(0xFFCBC4DA)
/**
 * Neutral87 is used only as the light scheme's surfaceDim. Neutral92 through Neutral98 form that
 * scheme's container and bright surfaces.
 */
val Neutral87: Color = Color(0xFFDDD8ED)
val Neutral92: Color = Color(0xFFEDE7FB)
val Neutral94: Color = Color(0xFFF2EDFF)
val Neutral96: Color = Color(0xFFF7F2FF)
val Neutral98: Color = Color(0xFFFCF8FF)

// Error colors
val Error80: Color = Color(0xFFFFB4AB)
val Error40: Color = Color(0xFFBA1A1A)
val Error20: Color = Color(0xFF93000A)
val Error10: Color = Color(0xFF410002)
val Error30: Color = Color(0xFF8C0009)
val Error90: Color = Color(0xFFFFDAD6)

// Surface variants
val SurfaceVariant: Color = Color(0xFFE7E0F4)
val OnSurfaceVariant: Color = Color(0xFF49454F)

// Outline colors
val Outline: Color = Color(0xFF79747E)
val OutlineVariant: Color = Color(0xFFCAC4D0)

// Legacy names aliasing the palette above
val Purple80: Color = Primary80
val PurpleGrey80: Color = Neutral80
val Pink80: Color = Tertiary80

val Purple40: Color = Primary40
val PurpleGrey40: Color = Neutral40
val Pink40: Color = Tertiary40
