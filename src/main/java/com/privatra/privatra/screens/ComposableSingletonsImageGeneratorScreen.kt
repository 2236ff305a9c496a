/*
 * Holds fixed Compose lambdas for the image generator screen's icons, labels and row contents.
 * Each is created once when the object is first used, so every read hands callers the same
 * instance for a slot parameter. Texts come from string resources looked up at composition time,
 * so they follow the current locale. The RowScope lambdas must be invoked with a RowScope
 * receiver, such as a Row, which lays the icon, spacer and text out horizontally.
 */
package com.privatra.privatra.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GetApp
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.privatra.privatra.R

// Shared composable lambdas used by the image generator screen.
object ComposableSingletonsImageGeneratorScreen {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, stringResource(R.string.back))
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Tune, "Settings")
  }

  /**
   * A null content description marks this icon as decorative, so accessibility services skip it.
   */
  internal val memoryIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Memory, null)
  }

  /**
   * The explicit 24dp size and white tint override the default icon size and the theme's content
   * color.
   */
  internal val removeInputImageIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, stringResource(R.string.close), Modifier.size(24.dp), Color.White)
  }

  internal val selectModelLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.select_model))
  }

  /**
   * The placeholder and label both show the same prompt hint string.
   */
  internal val promptPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.image_generator_prompt_hint))
  }

  internal val promptLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.image_generator_prompt_hint))
  }

  /**
   * The 18dp icon is smaller than the default icon size, and the bold text sets this row apart
   * from the plain-text rows below.
   */
  internal val unloadModelRowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PowerOff, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.unload_model), fontWeight = FontWeight.Bold)
  }

  /**
   * The 8dp spacer keeps a fixed gap between the icon and the text, and each row content below
   * uses the same gap.
   */
  internal val downloadModelsRowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.GetApp, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.download_models))
  }

  internal val saveButtonRowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Save, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.image_generator_save))
  }

  internal val settingsRowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Tune, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.feature_settings_title))
  }

  /**
   * Renders the same icon and text as saveButtonRowContent.
   */
  internal val saveActionRowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Save, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.image_generator_save))
  }

  internal val promptPlaceholderWithInputImage: @Composable () -> Unit = {
    Text(stringResource(R.string.image_generator_prompt_hint))
  }

  internal val randomSeedIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, stringResource(R.string.image_generator_random_seed))
  }

  internal val titleText: @Composable () -> Unit = {
    Text(stringResource(R.string.image_generator_title), fontWeight = FontWeight.Bold)
  }

  /**
   * Only the label text is supplied here; the seed value itself comes from the caller.
   */
  internal val seedLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.image_generator_seed))
  }
}
