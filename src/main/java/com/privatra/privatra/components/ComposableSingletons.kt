/*
 * Defines fixed composable lambdas for settings controls as vals inside nested objects, so each
 * lambda is built once when its object is first used and the same instance is passed on every
 * recomposition. Labels look up their text from string resources each time they compose. Icons
 * draw Material default vectors with no description. Slider thumbs draw the default thumb at a
 * fixed size. Lambdas with a RowScope receiver can only be called from a row-like content slot,
 * while thumb lambdas take the current SliderState.
 */
package com.privatra.privatra.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.privatra.privatra.R

/**
 * Holds the constant composable lambdas used by the chat settings sheet
 * as single shared instances.
 */
object ComposableSingletons {

    /**
     * The nested object groups these lambdas under one name, and internal members limit access to
     * this module.
     */
    object ChatSettingsSheet {
        // Select model label
        internal val selectModelLabelLambda: @Composable () -> Unit =
            @Composable {
                // stringResource looks up the text during composition, so the label follows the
                // current locale and configuration instead of being fixed when the val is created.
                Text(stringResource(R.string.select_model))
            }

        // Memory icon
        internal val memoryIconLambda: @Composable () -> Unit =
            @Composable {
                // A null contentDescription marks the icon as decorative, so screen readers skip
                // it.
                Icon(imageVector = Icons.Default.Memory, contentDescription = null)
            }

        // Select backend label
        internal val selectBackendLabelLambda: @Composable () -> Unit =
            @Composable {
                Text(stringResource(R.string.select_backend))
            }

        // CPU backend label
        internal val backendCpuLabelLambda: @Composable () -> Unit =
            @Composable {
                Text(stringResource(R.string.backend_cpu))
            }

        // Computer icon
        internal val computerIconLambda: @Composable () -> Unit =
            @Composable {
                Icon(imageVector = Icons.Default.Computer, contentDescription = null)
            }

        // GPU backend label
        internal val backendGpuLabelLambda: @Composable () -> Unit =
            @Composable {
                Text(stringResource(R.string.backend_gpu))
            }

        // Speed icon
        internal val speedIconLambda: @Composable () -> Unit =
            @Composable {
                Icon(imageVector = Icons.Default.Speed, contentDescription = null)
            }

        // NPU backend label
        internal val backendNpuLabelLambda: @Composable () -> Unit =
            @Composable {
                Text(stringResource(R.string.backend_npu))
            }

        // Bolt icon
        internal val boltIconLambda: @Composable () -> Unit =
            @Composable {
                Icon(imageVector = Icons.Default.Bolt, contentDescription = null)
            }

        // Unload model button row content (icon + text)
        internal val unloadModelRowContent: @Composable RowScope.() -> Unit =
            @Composable {
                // The RowScope receiver lets this lambda fill a button or row content slot, where
                // the icon and text are laid out side by side.
                Icon(Icons.Default.PowerOff, contentDescription = null)
                // A fixed 8dp gap keeps the icon and the text from touching.
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.unload_model))
            }

        // Slider thumbs: default thumb with a remembered interaction source and a 24dp size
        internal val maxTokensThumb: @Composable (SliderState) -> Unit =
            @Composable {
                // remember ties the interaction source to the place where this thumb composes, so
                // each slider gets its own source, and that source survives recomposition.
                SliderDefaults.Thumb(
                    interactionSource = remember { MutableInteractionSource() },
                    thumbSize = DpSize(24.dp, 24.dp)
                )
            }

        /**
         * Same as maxTokensThumb. An edit here does not carry over to the other thumbs.
         */
        internal val topKThumb: @Composable (SliderState) -> Unit =
            @Composable {
                SliderDefaults.Thumb(
                    interactionSource = remember { MutableInteractionSource() },
                    thumbSize = DpSize(24.dp, 24.dp)
                )
            }

        internal val topPThumb: @Composable (SliderState) -> Unit =
            @Composable {
                SliderDefaults.Thumb(
                    interactionSource = remember { MutableInteractionSource() },
                    thumbSize = DpSize(24.dp, 24.dp)
                )
            }

        /**
         * Both DpSize dimensions are 24dp, which makes the thumb square; change them together to
         * keep that shape.
         */
        internal val temperatureThumb: @Composable (SliderState) -> Unit =
            @Composable {
                SliderDefaults.Thumb(
                    interactionSource = remember { MutableInteractionSource() },
                    thumbSize = DpSize(24.dp, 24.dp)
                )
            }

        internal val gpuLayersThumb: @Composable (SliderState) -> Unit =
            @Composable {
                // A new MutableInteractionSource is created only on the first composition at this
                // call site, and later recompositions reuse it.
                SliderDefaults.Thumb(
                    interactionSource = remember { MutableInteractionSource() },
                    thumbSize = DpSize(24.dp, 24.dp)
                )
            }

        // Model system prompt hint text
        internal val modelSystemPromptHintLambda: @Composable () -> Unit =
            @Composable {
                // Like the other labels, this text is looked up during composition, so a
                // configuration change updates the hint.
                Text(stringResource(R.string.model_system_prompt_hint))
            }

        // Reset to defaults button text
        internal val resetToDefaultsText: @Composable RowScope.() -> Unit =
            @Composable {
                // Unlike the unload row, this holds only text; the RowScope receiver matches
                // row-based content slots such as a button's.
                Text(stringResource(R.string.reset_to_defaults))
            }
    }
}
