/*
 * Holds one feature card's data: two Int values, an icon, a two-colour gradient and a route.
 */
package com.privatra.privatra.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.Pair

data class FeatureCard(
    val title: Int,
    val description: Int,
    val icon: ImageVector,
    val gradient: Pair<Color, Color>,
    val route: String
)
