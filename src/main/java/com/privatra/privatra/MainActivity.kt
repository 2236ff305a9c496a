/*
 * Sets up the app's single Compose screen. attachBaseContext applies the stored language before
 * onCreate runs. onCreate then builds the shared view-model factory and theme view model and
 * renders navigation inside the theme and a layout-direction provider. The theme view model's mode
 * and language flows drive recomposition, so a language change re-applies the locale and switches
 * direction for right-to-left codes.
 */
package com.privatra.privatra

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.compose.rememberNavController
import com.privatra.privatra.ads.ConsentManager
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.navigation.PrivaTraNavigation
import com.privatra.privatra.ui.theme.PrivaTraTheme
import com.privatra.privatra.utils.LocaleHelper
import com.privatra.privatra.viewmodels.ChatViewModelFactory
import com.privatra.privatra.viewmodels.ThemeViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent reads it, so it must stay initialised ahead of any
     * composition.
     */
    private lateinit var themeViewModel: ThemeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Get the repository from the application
        val app = application as PrivaTraApplication
        val repository = app.chatRepository
        
        // The activity itself is passed alongside the application, and the one factory is handed
        // to every navigation destination.
        val viewModelFactory = ChatViewModelFactory(app, repository, this)
        themeViewModel = ThemeViewModel(this)
        
        enableEdgeToEdge()
        setContent {
            // Each new theme or language value re-runs this composable block.
            val themeMode by themeViewModel.themeMode.collectAsState()
            val appLanguage by themeViewModel.appLanguage.collectAsState()
            
            // Ensure locale is set correctly in Activity context
            LocaleHelper.setLocale(this, appLanguage)
            
            // Determine layout direction based on language
            val layoutDirection = when (appLanguage) {
                "fa", "ar", "he", "iw" -> LayoutDirection.Rtl
                else -> LayoutDirection.Ltr
            }

            PrivaTraTheme(mode = themeMode, dynamicColor = false) {
                // Overrides the system direction, so "fa" renders right-to-left even on a
                // left-to-right device.
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        // Remembered, so the back stack survives recompositions caused by theme or
                        // language changes.
                        val navController = rememberNavController()
                        PrivaTraNavigation(navController, viewModelFactory, themeViewModel)
                    }
                }
            }
        }

        // Request ad consent info via the view's message queue rather than directly in onCreate.
        window.decorView.post {
            ConsentManager.requestConsentInfoUpdate(this)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        val themePreferences = ThemePreferences(newBase)
        val language = try {
            // attachBaseContext is synchronous, so the main thread blocks until the first stored
            // language is emitted.
            runBlocking {
                themePreferences.getAppLanguage().first()
            }
        } catch (e: Exception) {
            // Any read failure yields null, which is passed on to setLocale unchanged.
            null
        }
        // Wrapping newBase here means resources load in the chosen locale from the first lookup.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, language))
    }
}
