/*
 * Holds reusable composable lambdas for a model settings dialog. Four of them draw the same 24 by
 * 24 dp default slider thumb, two draw fixed CPU and GPU labels, and three draw button captions
 * from string resources. Each lambda is a property value, so every caller gets the same instance.
 */
package com.privatra.privatra.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.privatra.privatra.R

// Shared composable lambdas of the model configs dialog: slider thumbs, CPU/GPU labels and button labels.
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsModelConfigsDialog {
    /**
     * The slider state argument is ignored, so the thumb looks the same at every value. The
     * remember call keeps one interaction source for this call site across recompositions.
     */
    internal val maxTokensThumb: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    /**
     * Identical to the max tokens thumb; it is kept as a separate property for the top K slider.
     */
    internal val topKThumb: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    internal val topPThumb: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    internal val temperatureThumb: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    /**
     * These labels are literal text, not resources, so they read the same in every locale.
     */
    internal val cpuLabel: @Composable () -> Unit = {
        Text("CPU")
    }

    internal val gpuLabel: @Composable () -> Unit = {
        Text("GPU")
    }

    /**
     * The RowScope receiver matches a button's content slot. stringResource reads the text during
     * composition, so it follows the current locale.
     */
    internal val resetToDefaultsButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reset_to_defaults))
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
}
