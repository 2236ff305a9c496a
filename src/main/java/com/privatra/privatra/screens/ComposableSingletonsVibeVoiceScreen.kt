/*
 * Keeps the VibeVoice screen's fixed slot contents, its title and three icons, as single instances
 * in an object, built once and reused on every recomposition. All visible text and icon
 * descriptions come from string resources.
 */
package com.privatra.privatra.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.privatra.privatra.R

// Shared composable lambdas used by VibeVoiceScreen
internal object ComposableSingletonsVibeVoiceScreen {
    /**
     * Takes headlineSmall from the active MaterialTheme and overrides only its weight to bold.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.feature_vibevoice),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
    }

    /**
     * The settings string doubles as the icon's spoken description.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, contentDescription = stringResource(R.string.feature_settings_title))
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val speakerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.VolumeUp, contentDescription = null)
    }
}
