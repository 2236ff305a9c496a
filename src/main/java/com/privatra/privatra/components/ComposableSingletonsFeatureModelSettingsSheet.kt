/*
 * Keeps the settings sheet's slot content as composable lambdas stored on one object: text labels,
 * icons, the unload button's row content and slider thumbs. Each field is built once when the
 * object initializes, so callers pass the same lambda instances on every recomposition. The labels
 * and icons take no input, and the thumbs take a SliderState.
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

// Shared composable lambdas used by FeatureModelSettingsSheet
internal object ComposableSingletonsFeatureModelSettingsSheet {

    /**
     * stringResource runs when the lambda is composed, not when the object is created, so the text
     * follows the current configuration such as locale.
     */
    val selectModelLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.select_model))
    }
    /**
     * A null contentDescription marks these icons as decorative, so accessibility services do not
     * announce them.
     */
    val memoryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Memory, contentDescription = null)
    }
    val selectBackendLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.select_backend))
    }
    val cpuLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.backend_cpu))
    }
    val computerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Computer, contentDescription = null)
    }
    val speedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Speed, contentDescription = null)
    }
    val npuLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.backend_npu))
    }
    val boltIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Bolt, contentDescription = null)
    }

    // Composable lambda for OutlinedButton content (Unload Model)
    val unloadModelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PowerOff, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.unload_model))
    }

    /**
     * Draws the default thumb at a fixed 24 by 24 dp, whatever position or state the slider is in.
     */
    val sliderThumb: @Composable (SliderState) -> Unit =
        @Composable { state: SliderState ->
            val interactionSource = remember { MutableInteractionSource() }
            SliderDefaults.Thumb(
                interactionSource = interactionSource,
                thumbSize = DpSize(24.dp, 24.dp)
            )
        }

    /**
     * Produces the same 24 dp thumb as sliderThumb, but is a separate lambda instance.
     */
    val sliderThumbAlt: @Composable (SliderState) -> Unit =
        @Composable { state: SliderState ->
            val interactionSource = remember { MutableInteractionSource() }
            SliderDefaults.Thumb(
                interactionSource = interactionSource,
                thumbSize = DpSize(24.dp, 24.dp)
            )
        }
}
