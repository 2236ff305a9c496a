/*
 * Holds the premium screen's fixed composable slot contents as values of one object, so each
 * lambda is built once and the same instance is passed on every recomposition instead of a new
 * one. The pieces are independent: an empty title, a close icon, close and later button labels,
 * and the feature list. Every visible label is read through stringResource, so the text follows
 * the device's current locale.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privatra.privatra.R

// Shared composable lambdas used by PremiumScreen
internal object ComposableSingletonsPremiumScreen {
    /**
     * Draws nothing; passing it fills a title slot while leaving that area blank.
     */
    internal val emptyTitle: @Composable () -> Unit = {}

    /**
     * The content description reuses the same close string as closeButtonContent, so screen
     * readers announce the icon with the same word as the button label.
     */
    internal val closeIcon: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
        }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
     * children in a row.
     */
    internal val closeButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.close))
        }

    // List of premium features; the last row is shown with the accent flag set
    internal val featureList: @Composable () -> Unit =
        {
            Column(modifier = Modifier.padding(20.dp)) {
                // Each row gets an icon, a tint given as an ARGB hex value with full alpha (the
                // 0xFF prefix), and a localized label; rows appear top to bottom in call order.
                PremiumFeatureRow(Icons.Default.Block, Color(0xFFFF7043), stringResource(R.string.premium_feature_no_ads))
                PremiumFeatureRow(Icons.Default.Code, Color(0xFF7C4DFF), stringResource(R.string.premium_feature_vibe_coder))
                PremiumFeatureRow(Icons.Default.Palette, Color(0xFF2196F3), stringResource(R.string.premium_feature_image_gen))
                PremiumFeatureRow(Icons.Default.VolumeUp, Color(0xFF4CAF50), stringResource(R.string.premium_feature_tts))
                PremiumFeatureRow(Icons.Default.FileUpload, Color(0xFFFFC107), stringResource(R.string.premium_feature_import_models))
                PremiumFeatureRow(Icons.Default.Search, Color(0xFF29B6F6), stringResource(R.string.premium_feature_web_search))
                PremiumFeatureRow(Icons.Default.Psychology, Color(0xFF9C27B0), stringResource(R.string.premium_feature_memory))
                // Only this call passes the fourth argument; the seven calls above leave it out.
                PremiumFeatureRow(Icons.Default.AutoAwesome, Color(0xFF00BCD4), stringResource(R.string.premium_feature_future), true)
            }
        }

    /**
     * White at 0.45 alpha and 13 sp makes the dismiss label dimmer and smaller than the rest of
     * the text.
     */
    internal val laterButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.premium_button_later),
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 13.sp
            )
        }
}
