/*
 * Builds the app's navigation graph: a NavHost that starts at "home" and has one composable
 * destination per feature route. Screens receive callbacks that navigate to a route string or pop
 * the back stack, not the controller itself. Each viewModel(factory = viewModelFactory) call is
 * scoped to its destination's back stack entry, so screens get separate view models from the
 * shared factory. The exception is the canvas, which borrows the Vibe Coder's entry. Canvas and
 * settings both read the back stack, so what they show depends on how they were reached.
 */
package com.privatra.privatra.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privatra.privatra.screens.ChatScreen
import com.privatra.privatra.screens.CodeCanvasScreen
import com.privatra.privatra.screens.HomeScreen
import com.privatra.privatra.screens.ImageGeneratorScreen
import com.privatra.privatra.screens.ModelDownloadScreen
import com.privatra.privatra.screens.PremiumScreen
import com.privatra.privatra.screens.ScamDetectorScreen
import com.privatra.privatra.screens.SettingsScreen
import com.privatra.privatra.screens.TermsOfServiceScreen
import com.privatra.privatra.screens.TranscriberScreen
import com.privatra.privatra.screens.TranslatorScreen
import com.privatra.privatra.screens.VibeCoderScreen
import com.privatra.privatra.screens.VibeVoiceScreen
import com.privatra.privatra.screens.WritingAidScreen
import com.privatra.privatra.viewmodels.ChatViewModelFactory
import com.privatra.privatra.viewmodels.ThemeViewModel

/**
 * The app's routes. Each route also answers the deep link android-app://androidx.navigation/<route>.
 */
@Composable
fun PrivaTraNavigation(
    navController: NavHostController,
    viewModelFactory: ChatViewModelFactory,
    themeViewModel: ThemeViewModel
) {
    NavHost(navController = navController, startDestination = "home") {
        composable("home") {
            // Routes passed to onNavigate must match one of the destinations declared here.
            HomeScreen(onNavigate = { route -> navController.navigate(route) })
        }
        composable("chat") {
            // Chat gets both onNavigate and its own view model, scoped to the chat entry.
            ChatScreen(viewModel(factory = viewModelFactory), onNavigate = { route -> navController.navigate(route) })
        }
        composable("models") {
            ModelDownloadScreen(viewModel(factory = viewModelFactory), onNavigateBack = { navController.popBackStack() })
        }
        composable("image") {
            ImageGeneratorScreen(onNavigateBack = { navController.popBackStack() }, onNavigate = { route -> navController.navigate(route) })
        }
        composable("vibe") {
            // onPreview pushes canvas on top of vibe, so the vibe entry stays on the back stack
            // while the canvas shows.
            VibeCoderScreen(viewModel(factory = viewModelFactory), onNavigateBack = { navController.popBackStack() }, onPreview = { navController.navigate("canvas") })
        }
        composable("canvas") {
            // The canvas shows the Vibe Coder's code, so it shares that screen's view model.
            val vibeEntry = remember(it) { navController.getBackStackEntry("vibe") }
            CodeCanvasScreen(viewModel(vibeEntry, factory = viewModelFactory), onNavigateBack = { navController.popBackStack() })
        }
        composable("writing") {
            WritingAidScreen(viewModel(factory = viewModelFactory), onNavigateBack = { navController.popBackStack() })
        }
        composable("translator") {
            TranslatorScreen(viewModel(factory = viewModelFactory), onNavigateBack = { navController.popBackStack() })
        }
        composable("transcriber") {
            TranscriberScreen(viewModel(factory = viewModelFactory), onNavigateBack = { navController.popBackStack() })
        }
        composable("scam") {
            ScamDetectorScreen(viewModel(factory = viewModelFactory), onNavigateBack = { navController.popBackStack() })
        }
        composable("vibevoice") {
            VibeVoiceScreen(viewModel(factory = viewModelFactory), onNavigateBack = { navController.popBackStack() })
        }
        composable("settings") {
            // runCatching turns a missing chat entry into false. chatOpen is therefore true only
            // when settings was opened with a chat below it on the stack.
            val chatOpen = remember(it) { runCatching { navController.getBackStackEntry("chat") }.isSuccess }
            SettingsScreen(onNavigateBack = { navController.popBackStack() }, chatOpen = chatOpen)
        }
        composable("terms") {
            TermsOfServiceScreen(onNavigateBack = { navController.popBackStack() })
        }
        composable("premium") {
            PremiumScreen(onClose = { navController.popBackStack() })
        }
    }
}
