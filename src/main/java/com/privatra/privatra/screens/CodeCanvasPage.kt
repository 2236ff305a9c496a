/*
 * Renders the Vibe Coder view model's code in a WebView when its language is WEB and the code is
 * not blank; otherwise the screen offers only a button that goes back. Code and language are read
 * as Compose state, so a change in either recomposes the screen and decides again between the two.
 */
package com.privatra.privatra.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.privatra.privatra.viewmodels.ProgrammingLanguage
import com.privatra.privatra.viewmodels.VibeCoderViewModel

/**
 * Code Canvas: renders the editor's web code.
 */
@Composable
fun CodeCanvasScreen(viewModel: VibeCoderViewModel, onNavigateBack: () -> Unit) {
    val lambdas = ComposableSingletonsCodeCanvasScreen
    // A new code value recomposes the screen, which runs the WebView's update step again with the
    // new text.
    val code by viewModel.code.collectAsState()
    val language by viewModel.language.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = lambdas.titleText,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = lambdas.backIcon) }
            )
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
            // Only web code (HTML with its CSS and JavaScript) can be rendered.
            if (language == ProgrammingLanguage.WEB && code.isNotBlank()) {
                // The factory builds the WebView once, with JavaScript on; each update loads the
                // whole code as one HTML page, replacing what was shown before.
                AndroidView(
                    factory = { WebView(it).apply { settings.javaScriptEnabled = true } },
                    update = { it.loadDataWithBaseURL(null, code, "text/html", "UTF-8", null) },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Reached with non-web code or blank code.
                Button(onClick = onNavigateBack, content = lambdas.goBackButtonContent)
            }
        }
    }
}
