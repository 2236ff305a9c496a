/*
 * Changes theme, web search, auto readout and language in Settings, restarts MainActivity, and
 * checks that ThemePreferences kept each value and that the locale was applied at start. It also
 * refreshes the GitHub star count from a local HTTP server. The server is built with the test
 * instance on a free loopback port and answers a fixed JSON body, and GithubRepository.current is
 * pointed at its address. Preferences, the repository object and the default locale outlive the
 * test, so restore stops the server and puts each of them back.
 */
package com.privatra.privatra.settings

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.privatra.privatra.MainActivity
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.R
import com.privatra.privatra.data.ThemeMode
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.repository.GithubRepository
import com.privatra.privatra.utils.LocaleHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaTraApplication>()
    /**
     * The same preferences the assertions read and restore resets.
     */
    private val preferences = ThemePreferences(app)
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Port 0 lets the system choose a free port, read back through server.address.port; a backlog
     * of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every request under the repository's path gets the same body with a star count of 42.
        createContext("/repos/${GithubRepository.REPOSITORY}") { exchange ->
            val body = """{"stargazers_count": 42}""".toByteArray()
            // The declared length equals the body size, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // Started when the test instance is built, before any test sets GithubRepository.current
        // to its address.
        start()
    }

    @After
    fun restore(): Unit = runBlocking {
        controller?.close()
        // Stopping with 0 closes the server without waiting for exchanges in progress.
        server.stop(0)
        // A fresh repository object, so later tests do not keep the stopped server's address.
        GithubRepository.current = GithubRepository()
        preferences.setThemeMode(ThemeMode.SYSTEM)
        preferences.setAppLanguage(null)
        preferences.setWebSearchEnabled(false)
        preferences.setAutoReadoutEnabled(false)
        // The default locale is the JVM's, shared by every test that follows.
        LocaleHelper.setLocale(app, null)
    }

    private fun string(id: Int) = app.getString(id)

    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun openSettings() {
        // Closing the earlier activity before building a new one makes a second call act as an app
        // restart; stored preferences remain.
        controller?.close()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithContentDescription(string(R.string.settings)).performClick()
    }


    @Test
    fun settingsPersistAcrossARestartAndTakeEffect() {
        // Set before the activity starts, so the refresh on the Settings screen asks the local
        // server.
        GithubRepository.current = GithubRepository("http://127.0.0.1:${server.address.port}")
        openSettings()
        compose.onNodeWithText(string(R.string.theme_dark)).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(string(R.string.web_search)))
        compose.onNodeWithText(string(R.string.web_search)).performClick()
        compose.onNodeWithText(string(R.string.auto_readout)).performScrollTo().performClick()
        // The language row shows "System default" until a language is picked.
        compose.onNodeWithText(string(R.string.system_default_language)).performScrollTo().performClick()
        compose.onNodeWithText(string(R.string.lang_arabic)).performScrollTo().performClick()
        // The restart waits until "ar" is stored; restarting sooner could read the old language.
        until { runBlocking { preferences.getAppLanguage().first() } == "ar" }

        // A new start applies and shows what was saved.
        openSettings()
        // The new activity's configuration carries the stored language as its first locale.
        assertEquals("ar", controller!!.get().resources.configuration.locales[0].language)
        until { runBlocking { preferences.themeMode.first() } == ThemeMode.DARK }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(string(R.string.auto_readout)))
        // Both switches must read back as on after the restart.
        until { runBlocking { preferences.webSearchEnabled.first() && preferences.getAutoReadoutEnabled().first() } }

        compose.onNode(hasScrollAction()).performScrollToNode(hasText(string(R.string.github_repository), substring = true))
        compose.onNodeWithContentDescription(string(R.string.content_description_refresh)).performClick()
        // The refreshed count of 42 from the server is shown after a star.
        until { compose.onAllNodes(hasText("★ 42", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
