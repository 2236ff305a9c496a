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
object `ComposableSingletons$ModelConfigsDialogKt` {
    /**
     * remember keeps one MutableInteractionSource per thumb across recompositions, so its
     * interaction state is not reset; each thumb is a fixed 24 by 24 dp.
     */
    internal val `lambda$_696354242`: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    internal val `lambda$_160440192`: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    internal val `lambda$_2039966815`: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    internal val `lambda$1719086431`: @Composable (SliderState) -> Unit = { _: SliderState ->
        SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }, thumbSize = DpSize(24.dp, 24.dp))
    }

    /**
     * CPU and GPU are shown as written in every locale, while the button labels below come from
     * string resources.
     */
    internal val `lambda$841384678`: @Composable () -> Unit = {
        Text("CPU")
    }

    internal val `lambda$1024981327`: @Composable () -> Unit = {
        Text("GPU")
    }

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons.
     */
    internal val `lambda$_1537736900`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reset_to_defaults))
    }

    internal val `lambda$_392775387`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$1450342121`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
}
