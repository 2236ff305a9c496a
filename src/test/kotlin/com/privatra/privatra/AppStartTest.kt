/*
 * Robolectric tests that start the real MainActivity after writing theme and language settings,
 * then check the first screen and its navigation. start writes the settings before building the
 * activity, since the activity reads them as it starts, and restoreLanguage clears the language
 * afterwards so later tests do not inherit it. Waits poll the drawn screen or the semantics tree
 * for up to five seconds, because the saved settings may be applied only after the first frame.
 */
package com.privatra.privatra

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.test.core.app.ApplicationProvider
import com.privatra.privatra.data.ThemeMode
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.utils.LocaleHelper
import com.privatra.privatra.screens.homeFeatures
import com.privatra.privatra.ui.theme.Neutral10
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * This rule launches no activity; each test builds MainActivity itself through start.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaTraApplication>()

    @After
    fun restoreLanguage() {
        runBlocking { ThemePreferences(app).setAppLanguage(null) }
        // The default locale is the JVM's, shared by every test that follows.
        LocaleHelper.setLocale(app, null)
    }

    /**
     * runBlocking finishes both writes before the activity is built, so the first read of the
     * settings already sees them.
     */
    private fun start(theme: ThemeMode, language: String?): MainActivity {
        val prefs = ThemePreferences(app)
        runBlocking {
            prefs.setThemeMode(theme)
            prefs.setAppLanguage(language)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Draws the whole decor view into a bitmap and samples one pixel, two from the left and five
     * above the bottom, a spot the test expects to show plain background.
     */
    private fun backgroundPixel(activity: MainActivity): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(2, view.height - 5)
    }

    @Test
    fun startAppliesSavedDarkThemeAndRtlLanguageOnHome() {
        val activity = start(ThemeMode.DARK, "ar")
        // The dark scheme's background fills the screen once the setting is read.
        compose.waitUntil(5_000) { backgroundPixel(activity) == Neutral10.toArgb() }
        compose.onNodeWithText(app.getString(R.string.home_welcome)).assertIsDisplayed()
        assertEquals("ar", activity.resources.configuration.locales[0].language)
        // A right-to-left layout puts the title on the right: on a root 1080 wide, the title's
        // left edge must pass 540.
        compose.waitUntil(5_000) {
            val width = compose.onRoot().fetchSemanticsNode().size.width
            compose.onNodeWithText(app.getString(R.string.app_name)).fetchSemanticsNode().boundsInRoot.left > width / 2
        }
        // Each feature card opens its screen, and back returns home.
        for (card in homeFeatures) {
            // Scrolls the scrollable container until the card is reached, since lower cards may be
            // off screen.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(app.getString(card.title)))
            compose.onNodeWithText(app.getString(card.title)).performClick()
            // The welcome text being gone shows that the card left the home screen.
            compose.onNodeWithText(app.getString(R.string.home_welcome)).assertDoesNotExist()
            activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithText(app.getString(R.string.app_name)).assertIsDisplayed()
        }
    }

    @Test
    fun termsAndPremiumOpenAndClose() {
        // Follows the system theme, with no saved language.
        start(ThemeMode.SYSTEM, null)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(app.getString(R.string.terms_of_service)))
        compose.onNodeWithText(app.getString(R.string.terms_of_service)).performClick()
        compose.onNodeWithText(app.getString(R.string.tos_contact_title)).assertExists()
        compose.onNodeWithContentDescription("Navigate back").performClick()
        compose.onNodeWithText(app.getString(R.string.app_name)).assertIsDisplayed()

        compose.onNodeWithContentDescription(app.getString(R.string.premium_title)).performClick()
        compose.onNodeWithText(app.getString(R.string.premium_feature_no_ads)).assertIsDisplayed()
        // performScrollTo comes first, as this later button can sit below the visible part of the
        // premium screen.
        compose.onNodeWithText(app.getString(R.string.premium_button_later)).performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.app_name)).assertIsDisplayed()

        compose.onNodeWithContentDescription(app.getString(R.string.premium_title)).performClick()
        compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
        compose.onNodeWithText(app.getString(R.string.app_name)).assertIsDisplayed()
        // The premium title is the opening button's content description, which hasText does not
        // match, so an empty list means no heading with that title remains.
        assertTrue(compose.onAllNodes(hasText(app.getString(R.string.premium_title))).fetchSemanticsNodes().isEmpty())
    }
}
