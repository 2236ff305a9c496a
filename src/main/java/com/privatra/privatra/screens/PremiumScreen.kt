/*
 * Shows the premium offer as a full-screen gradient page, with a transparent top bar, a title and
 * subtitle, a card of feature rows and two buttons. Its only input is onClose. The close icon, the
 * main button and Later all call it, so nothing on the page acts other than leaving. Feature rows
 * set each line's icon tint and whether the line is accented.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privatra.privatra.R

/**
 * The premium offer on a dark background in both themes, which is why its texts are white.
 * Close and Later both leave it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumScreen(onClose: () -> Unit) {
    // The gradient is drawn on a Box that fills the screen, so it sits behind the scrolling
    // column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF21005D), Color(0xFF0D0B1A))))
    ) {
        // The column scrolls, so the whole offer can still be reached on short screens. The
        // padding comes after verticalScroll, so it lies inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The transparent bar lets the gradient show through; the close icon is tinted white
            // to match the texts.
            TopAppBar(
                title = ComposableSingletonsPremiumScreen.emptyTitle,
                actions = {
                    IconButton(
                        onClick = onClose,
                        colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                        content = ComposableSingletonsPremiumScreen.closeIcon
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
            Text(
                stringResource(R.string.premium_title),
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White
            )
            // The subtitle uses white at lower alpha, to sit below the title.
            Text(
                stringResource(R.string.premium_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.7f)
            )
            Spacer(Modifier.height(16.dp))
            // The card's background is white at low alpha, so the gradient still shows through it.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.08f))
            ) {
                ComposableSingletonsPremiumScreen.featureList()
            }
            Spacer(Modifier.height(24.dp))
            // The full-width main button calls onClose, the same as the close icon.
            Button(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPremiumScreen.closeButtonContent
            )
            // Later also calls onClose.
            TextButton(onClick = onClose, content = ComposableSingletonsPremiumScreen.laterButtonContent)
        }
    }
}

/**
 * One feature line. The accent row shows its text in the icon's colour, to set apart what is
 * still to come.
 */
@Composable
fun PremiumFeatureRow(icon: ImageVector, tint: Color, text: String, accent: Boolean = false) {
    // One row per feature, with the icon and text centred on one line.
    Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description; the text beside it carries the meaning for screen
        // readers.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            text,
            color = if (accent) tint else Color.White,
            fontWeight = if (accent) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
