package com.privatra.privatra.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3's type scale as it stands.
 */
val Typography: Typography = Typography()
