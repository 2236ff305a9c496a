/*
 * Robolectric UI tests of the chat screen's extras: image, document and audio attachments,
 * read-aloud, web search and the per-model settings. Each test composes ChatScreen in an empty
 * host activity with its own ChatViewModel, selects a LiteRT-LM model placed on disk and waits for
 * it to load; send then types, taps send and waits for the reply. The until helper idles the main
 * looper on every poll, so posted work such as toasts and picker results runs before the condition
 * is checked.
 */
package com.privatra.privatra.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.privatra.privatra.HostActivity
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.R
import com.privatra.privatra.components.FeatureModelSettingsSheet
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelPreferences
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.inference.InferenceService
import com.privatra.privatra.placeModel
import com.privatra.privatra.screens.ChatScreen
import com.privatra.privatra.viewmodels.ChatViewModel
import com.privatra.privatra.websearch.DuckDuckGoSearchService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatExtrasTest {
    /**
     * The host activity is empty, so each test sets its own content.
     */
    @get:Rule val compose = createAndroidComposeRule<HostActivity>()

    /**
     * A getter, because the activity exists only once the rule has started it.
     */
    private val app get() = compose.activity.application as PrivaTraApplication
    /**
     * Set by showChat, which any test that reads vm must call first.
     */
    private lateinit var vm: ChatViewModel

    private fun string(id: Int) = app.getString(id)

    /**
     * Fails after 5000 ms if the condition never holds.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Matches substrings on all nodes, without requiring any of them to be displayed.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The chat screen on the LiteRT-LM model, which takes images and audio.
     */
    private fun showChat(inferenceService: InferenceService = app.inferenceService) {
        val model = placeModel(app, "litertlm")
        // The service is a parameter so the web search test can pass one that queries a local
        // server.
        vm = ChatViewModel(app, app.chatRepository, inferenceService)
        compose.setContent { ChatScreen(vm) }
        vm.selectModel(model)
        // Both must hold: the service has a model loaded and the view model has cleared its
        // loading flag.
        until { inferenceService.getCurrentlyLoadedModel() != null && !vm.isLoadingModel.value }
    }

    private fun send(text: String) {
        // The input is the node that accepts text and carries the type_a_message text.
        compose.onNode(hasSetTextAction() and hasText(string(R.string.type_a_message))).performTextInput(text)
        compose.onNodeWithContentDescription(string(R.string.send)).performClick()
        // The reply is done once loading stops and the last message is not the user's.
        until { !vm.isLoading.value && vm.messages.value.lastOrNull()?.isFromUser == false }
    }

    /** Answers the picker that the button opened with the file. */
    private fun pick(button: Int, file: File) {
        compose.onNodeWithContentDescription(string(button)).performClick()
        // Robolectric records the picker intent instead of opening it; the answer carries the file
        // URI as data with RESULT_OK.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    fun imageGoesToTheVisionModelAndTheViewerCopiesAndSaves() {
        showChat()
        val png = File(app.cacheDir, "photo.png")
        // An 8×8 red PNG in the cache directory.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(R.string.attach_image, png)
        compose.onNodeWithText("photo.png", substring = true).assertExists()
        send("what is this")
        until { shows("(image of") }
        val prompt = vm.messages.value.first()
        assertEquals("image", prompt.attachmentType)
        // The stored path is under filesDir/images, not the cache file that was picked.
        assertTrue(prompt.attachmentPath!!.startsWith(File(app.filesDir, "images").path))

        compose.onNodeWithContentDescription(string(R.string.attached_image)).performClick()
        compose.onNodeWithContentDescription(string(R.string.copy)).performClick()
        until { ShadowToast.getTextOfLatestToast() == string(R.string.image_copied_to_clipboard) }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Copy puts a content URI, not the file URI, on the clipboard.
        assertEquals("content", clip.getItemAt(0).uri.scheme)
        compose.onNodeWithContentDescription(string(R.string.save_image)).performClick()
        until { ShadowToast.getTextOfLatestToast() == string(R.string.image_saved_to_gallery) }
    }

    @Test
    fun documentTextJoinsThePromptAndAnUnsupportedTypeIsRefused() {
        showChat()
        // Three raw bytes named .bin are refused with the unsupported_file_type toast.
        pick(R.string.attach_file, File(app.cacheDir, "data.bin").apply { writeBytes(byteArrayOf(0, 1, 2)) })
        until { ShadowToast.getTextOfLatestToast() == string(R.string.unsupported_file_type) }

        pick(R.string.attach_file, File(app.cacheDir, "notes.txt").apply { writeText("The secret word is banana.") })
        send("which word")
        val prompt = vm.messages.value.first()
        assertEquals("document" to "notes.txt", prompt.attachmentType to prompt.attachmentFileName)
        // The stand-in answers the prompt's last user line, which now opens with the document.
        until { shows("Reply to: [Document: notes.txt]") }
    }

    @Test
    fun recordedClipIsPreviewedAndReachesTheAudioModel() {
        // Granted before the screen is shown, so recording can start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        showChat()
        compose.onNodeWithContentDescription(string(R.string.record_audio)).performClick()
        // Stopping at once still yields a clip, which shows as the audio_recorded preview before
        // send.
        compose.onNodeWithContentDescription(string(R.string.stop_recording)).performClick()
        until { shows(string(R.string.audio_recorded)) }
        compose.onNodeWithContentDescription(string(R.string.send)).performClick()
        until { shows("(audio of") }
        val prompt = vm.messages.value.first()
        assertEquals("audio", prompt.attachmentType)
        // A WAV file: its header alone is 44 bytes.
        assertTrue(File(prompt.attachmentPath!!).length() >= 44)
        compose.onNodeWithText(string(R.string.audio_message)).assertExists()
    }

    @Test
    fun repliesAreReadAloudByHandAndWhileStreaming() {
        showChat()
        send("hello")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports a successful engine start to the app's listener by hand.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithContentDescription(string(R.string.tap_to_play)).performClick()
        until { tts.lastSpokenText == "Reply to: hello" }
        // Robolectric's engine finishes at once; a long reply would still be speaking.
        tts.utteranceProgressListener.onStart("long reply")
        compose.onNodeWithContentDescription(string(R.string.tap_to_stop)).performClick()
        // Stopping by hand halts the engine and clears the id of the message being read.
        assertTrue(tts.isStopped)
        assertNull(vm.currentTtsMessageId.value)

        // The finally turns auto readout off again even if a wait fails.
        runBlocking { ThemePreferences(app).setAutoReadoutEnabled(true) }
        try {
            send("read this out")
            until { tts.spokenTextList.any { it.contains("read this out") } }
            // A regenerated reply is read out as it streams, too.
            compose.onNodeWithContentDescription(string(R.string.regenerate_response)).performScrollTo().performClick()
            // Two entries: one from the first reply and one from the regenerated reply as it
            // streams.
            until { tts.spokenTextList.count { it.contains("read this out") } == 2 }
        } finally {
            runBlocking { ThemePreferences(app).setAutoReadoutEnabled(false) }
        }
    }

    @Test
    fun webSearchAsksTheSearchServer() {
        val queries = mutableListOf<String>()
        // Port 0 lets the system choose a free port; the handler records each query string and
        // returns one result link and one snippet.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/html/") { exchange ->
                queries += exchange.requestURI.query
                val page = """<a class="result__a" href="https://kotlinlang.org">Kotlin</a><a class="result__snippet">A modern language</a>"""
                // The page is ASCII, so its character count equals the number of bytes sent.
                exchange.sendResponseHeaders(200, page.length.toLong())
                exchange.responseBody.use { it.write(page.toByteArray()) }
            }
            start()
        }
        try {
            runBlocking { ThemePreferences(app).setWebSearchEnabled(true) }
            showChat(InferenceService(app, DuckDuckGoSearchService("http://127.0.0.1:${server.address.port}")))
            send("kotlin news")
            // Exactly one request, with the query form-encoded so the space becomes +.
            assertEquals(listOf("q=kotlin+news"), queries)
        } finally {
            runBlocking { ThemePreferences(app).setWebSearchEnabled(false) }
            server.stop(0)
        }
    }

    @Test
    fun settingsSheetAndDialogSaveAndReset() {
        showChat()
        val model = vm.getCurrentModel()!!
        val preferences = ModelPreferences(app)
        compose.onNodeWithContentDescription(string(R.string.settings)).performClick()
        until { shows(string(R.string.model_system_prompt_label)) }
        // The prompt field is found by its label, and its text is replaced rather than appended
        // to.
        compose.onNode(hasSetTextAction() and hasText(string(R.string.model_system_prompt_label))).performTextReplacement("Answer briefly.")
        compose.onNodeWithText(string(R.string.save)).performClick()
        until { runBlocking { preferences.getModelConfig(model.name) }?.systemPrompt == "Answer briefly." }
        // The saved prompt now leads the built prompt as a system line.
        assertTrue(runBlocking { vm.applyPerModelSystemPrompt("user: hi", model) }.startsWith("system: Answer briefly."))
        compose.onNodeWithText(string(R.string.reset_to_defaults)).performClick()
        // Reset removes the model's saved config entirely, so the lookup returns null.
        until { runBlocking { preferences.getModelConfig(model.name) } == null }
    }

    @Test
    fun modelConfigsDialogSavesAndResets() {
        showChat()
        val model = vm.getCurrentModel()!!
        val preferences = ModelPreferences(app)
        // The dialog opens from the model name and then its configs button; the GPU option showing
        // means it is ready.
        fun openDialog() {
            compose.onNodeWithText(model.name).performClick()
            compose.onNodeWithContentDescription(string(R.string.model_configs_title)).performClick()
            until { shows(string(R.string.backend_gpu)) }
        }
        openDialog()
        compose.onNodeWithText(string(R.string.backend_gpu)).performScrollTo().performClick()
        compose.onNodeWithText(string(R.string.ok)).performClick()
        // Only the backend was changed, and it is stored as the string GPU.
        until { runBlocking { preferences.getModelConfig(model.name) }?.preferredBackend == "GPU" }
        openDialog()
        compose.onNodeWithText(string(R.string.reset_to_defaults)).performClick()
        until { runBlocking { preferences.getModelConfig(model.name) } == null }
    }

    @Test
    fun featureSheetSavesTheToolsSettings() {
        val model = placeModel(app, "gguf")
        var saved: LLMModel? = null
        // The fourth argument records the model it is called with.
        compose.setContent { FeatureModelSettingsSheet(model, listOf(model), {}, { saved = it }, {}) {} }
        until { shows(string(R.string.enable_thinking)) }
        compose.onNodeWithText(string(R.string.save)).performClick()
        until { saved == model }
        val config = runBlocking { ModelPreferences(app).getModelConfig(model.name) }!!
        try {
            // Saving without edits stores these sampling values; the finally removes the config so
            // it does not outlive the test.
            assertEquals(Triple(64, 0.95f, 1.0f), Triple(config.topK, config.topP, config.temperature))
        } finally {
            runBlocking { ModelPreferences(app).removeModelConfig(model.name) }
        }
    }
}
