/*
 * Keeps three composable lambdas as single shared instances for the code canvas screen's title,
 * back icon and button label.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privatra.privatra.R

/**
 * Holds the shared composable lambdas used by the code canvas screen.
 */
object ComposableSingletonsCodeCanvasScreen {
    /**
     * Reads the title from string resources when it is composed.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(stringResource(R.string.vibe_coder_preview))
    }

    /**
     * The content description also comes from a string resource.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
    }

    /**
     * The RowScope receiver lets this lambda serve as button content, and its label is a fixed
     * literal.
     */
    internal val goBackButtonContent: @Composable RowScope.() -> Unit = { Text("Go Back") }
}
