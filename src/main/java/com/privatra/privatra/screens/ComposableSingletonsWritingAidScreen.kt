/*
 * Provides prebuilt composable lambdas for the writing aid screen: the contents of the process
 * button in its idle and busy states, toolbar and action icons, the title text, and slider thumbs.
 * Because each lambda is a val on an object, the screen reuses the same instance on every
 * recomposition. Most visible text comes from string resources.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.privatra.privatra.R

/**
 * Shared composable lambdas used by the writing aid screen.
 */
internal object ComposableSingletonsWritingAidScreen {
    // Actions
    val processButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(R.string.writing_aid_process), fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the same row layout as the process button (icon, 8 dp gap, bold label), so swapping the
     * two keeps the button's shape. Only the stop icon and the cancel label differ.
     */
    val processingButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.StopCircle, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(R.string.processing_tap_to_cancel), fontWeight = FontWeight.Bold)
    }

    // Icons
    val copyIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.copy), tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * The content description is a fixed literal rather than a string resource, unlike the copy
     * icon's.
     */
    val pasteIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ContentPaste, contentDescription = "Paste", tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * No tint is passed, so the icon uses Icon's default tint, which is the surrounding content
     * color, not the primary color used by the copy and paste icons.
     */
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, contentDescription = "Settings")
    }

    /**
     * The description comes from resources and, as with the settings icon, the icon takes the
     * default content tint.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
    }

    // Titles / Labels
    val titleLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.writing_aid_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }

    // Sliders
    val sliderThumbLambda: @Composable (SliderState) -> Unit = {
        val interactionSource = remember { MutableInteractionSource() }
        SliderDefaults.Thumb(interactionSource = interactionSource, thumbSize = DpSize(24.dp, 24.dp))
    }

    /**
     * The body matches sliderThumbLambda. Each use remembers its own interaction source and draws
     * a 24 by 24 dp thumb whatever the SliderState holds.
     */
    val sliderThumbLambda2: @Composable (SliderState) -> Unit = {
        val interactionSource = remember { MutableInteractionSource() }
        SliderDefaults.Thumb(interactionSource = interactionSource, thumbSize = DpSize(24.dp, 24.dp))
    }
}
