/*
 * Runs each tool screen (writing aid, translator, transcriber, scam detector and vibe voice) under
 * Robolectric and drives it through Compose. Most tests build the view model with
 * ChatViewModelFactory and show its screen in HostActivity through show, which places and selects
 * a "litertlm" model first. Buttons are clicked and until polls for results while idling the main
 * looper. In these tests an answer reads "Reply to: " plus its input, and audio is described as
 * "(audio of …)", so the assertions match on those texts. assertLeaves ends a test by removing the
 * screen and checking that the model unloads and speech shuts down.
 */
package com.privatra.privatra.tools

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModel
import com.privatra.privatra.HostActivity
import com.privatra.privatra.MainActivity
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.R
import com.privatra.privatra.placeModel
import com.privatra.privatra.screens.ScamDetectorScreen
import com.privatra.privatra.screens.TranscriberScreen
import com.privatra.privatra.screens.TranslatorScreen
import com.privatra.privatra.screens.VibeVoiceScreen
import com.privatra.privatra.screens.supportedLanguages
import com.privatra.privatra.viewmodels.ChatViewModelFactory
import com.privatra.privatra.viewmodels.ScamDetectorViewModel
import com.privatra.privatra.viewmodels.ToolViewModel
import com.privatra.privatra.viewmodels.TranscriberViewModel
import com.privatra.privatra.viewmodels.TranslatorViewModel
import com.privatra.privatra.viewmodels.VibeVoiceViewModel
import com.privatra.privatra.viewmodels.WritingAidViewModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsTest {
    /**
     * The rule launches HostActivity; show puts each screen into it with setContent.
     */
    @get:Rule val compose = createAndroidComposeRule<HostActivity>()

    /**
     * A getter, because the activity exists only once the rule has started it.
     */
    private val app get() = compose.activity.application as PrivaTraApplication

    private fun string(id: Int) = app.getString(id)

    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The view model gets the application, the chat repository and the activity from the factory.
     */
    private fun <T : ViewModel> newViewModel(type: Class<T>): T = ChatViewModelFactory(app, app.chatRepository, compose.activity).create(type)

    /** Shows the screen until [leave] is called; the audio model is picked and loaded. */
    private fun <T : ToolViewModel> show(vm: T, screen: @Composable (T) -> Unit): () -> Unit {
        // State, so setting it to false recomposes without the screen, and leaving the composition
        // is what makes it unload.
        var shown by mutableStateOf(true)
        // The model is selected before the screen is composed, so the screen starts with it
        // chosen.
        vm.selectModel(placeModel(app, "litertlm"))
        compose.setContent { if (shown) screen(vm) }
        return { shown = false }
    }

    /**
     * Reads the TextToSpeech most recently created, taken as the screen's instance.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Leaving the screen unloads the model and shuts speech down. */
    private fun assertLeaves(leave: () -> Unit, withTts: Boolean = true) {
        // Waits for a loaded model first, so the later unload check cannot pass just because
        // nothing was ever loaded.
        until { app.inferenceService.getCurrentlyLoadedModel() != null }
        leave()
        until { app.inferenceService.getCurrentlyLoadedModel() == null }
        if (withTts) assertTrue(tts().isShutdown)
    }

    private fun record(start: Int, stop: Int) {
        // With the permission granted, recording starts without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText(string(start)).performClick()
        compose.onNodeWithText(string(stop)).performClick()
    }

    /**
     * Finds the field by its label and overwrites what it holds, unlike performTextInput, which
     * appends.
     */
    private fun type(label: Int, text: String) = compose.onNode(hasSetTextAction() and hasText(string(label))).performTextReplacement(text)

    @Test
    fun writingAidRewritesCopiesAndUnloads() {
        // This test goes through MainActivity; the placed file lets the model list offer the
        // model.
        placeModel(app, "litertlm")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The writing aid card may be off screen in the feature list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(string(R.string.feature_writing_aid)))
        compose.onNodeWithText(string(R.string.feature_writing_aid)).performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText(string(R.string.select_model)).performClick()
        compose.onNodeWithText("Gemma 3n E2B IT").performClick()
        // Processing stays disabled until there is input.
        compose.onNodeWithText(string(R.string.writing_aid_process)).assertIsNotEnabled()

        compose.onNode(hasSetTextAction() and hasText(string(R.string.writing_aid_input_label))).performTextInput("thanks for the help")
        compose.onNodeWithText(string(R.string.writing_aid_tone_professional)).performClick()
        compose.onNodeWithText(string(R.string.writing_aid_process)).performClick()
        // Waits for the answer and for the process button to show its label again before a second
        // run.
        until { shows("Reply to: thanks for the help") && shows(string(R.string.writing_aid_process)) }
        type(R.string.writing_aid_input_label, "see you soon")
        compose.onNodeWithText(string(R.string.writing_aid_process)).performClick()
        until { shows("Reply to: see you soon") && shows(string(R.string.writing_aid_process)) }
        compose.onNodeWithContentDescription(string(R.string.copy)).performClick()
        // The copy button must have set the primary clip; !! fails the test otherwise.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Reply to: see you soon", clip.getItemAt(0).text)
        // Leaving with back must unload the model and shut speech down, as assertLeaves checks for
        // the other screens.
        activity.onBackPressedDispatcher.onBackPressed()
        until { app.inferenceService.getCurrentlyLoadedModel() == null }
        assertTrue(tts().isShutdown)
    }

    @Test
    fun writingAidCancelEndsTheRunWithoutAnAnswer() {
        val vm = newViewModel(WritingAidViewModel::class.java)
        vm.selectModel(placeModel(app, "litertlm"))
        // Input is set on the view model directly; no screen is shown in this test.
        vm.input.value = "a text to rewrite"
        // Started off the main thread, the run waits for the main looper, so the cancel comes
        // first; the cancel button calls the same cancel().
        Thread { vm.process() }.apply { start() }.join()
        // The run has started but cannot finish before the main looper is idled, so it is still
        // processing here.
        assertTrue(vm.isProcessing.value)
        vm.cancel()
        until { !vm.isProcessing.value }
        // A cancelled run leaves no result text.
        assertEquals("", vm.result.value)
    }

    @Test
    fun translatorTranslatesTextAndSpeechAndSpeaksIt() {
        // Lets the shadow report French as available, so speech can switch to it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        val vm = newViewModel(TranslatorViewModel::class.java)
        val leave = show(vm) { TranslatorScreen(it) {} }
        compose.onNodeWithText(string(R.string.translator_translate)).assertIsNotEnabled()
        // Changes the target language from English to French.
        compose.onNodeWithText(string(R.string.lang_english)).performClick()
        compose.onNodeWithText(string(R.string.lang_french)).performScrollTo().performClick()
        type(R.string.translator_input_label, "good morning")
        compose.onNodeWithText(string(R.string.translator_translate)).performClick()
        until { shows("Reply to: good morning") && !vm.isProcessing.value }

        // Speech is written into the input first, then translated.
        record(R.string.speak_to_translate, R.string.stop_recording)
        // The doubled "Reply to:" shows that the transcript became the input and was then
        // translated.
        until { !vm.isProcessing.value && vm.result.value.startsWith("Reply to: Reply to: Transcribe this audio. (audio of") }
        assertTrue(vm.input.value.startsWith("Reply to: Transcribe this audio. (audio of"))
        // Gives every media source a 1000 ms duration, so ShadowMediaPlayer can play the
        // recording.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        compose.onNodeWithContentDescription(string(R.string.tap_to_play)).performClick()
        // Playing swaps the button's description to stop.
        compose.onNodeWithContentDescription(string(R.string.tap_to_stop)).assertExists()

        // Robolectric does not call onInit by itself, so the test reports a successful start.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithContentDescription(string(R.string.read_this)).performClick()
        assertEquals(vm.result.value, tts().lastSpokenText)
        // Speech uses the target language picked earlier.
        assertEquals(Locale.FRENCH, tts().currentLanguage)
        assertLeaves(leave)
    }

    @Test
    fun transcriberWritesDownRecordingsAndFiles() {
        val vm = newViewModel(TranscriberViewModel::class.java)
        val leave = show(vm) { TranscriberScreen(it) {} }
        compose.onNodeWithText(string(R.string.transcriber_transcribe)).assertIsNotEnabled()
        record(R.string.transcriber_record, R.string.transcriber_stop)
        until { compose.onAllNodes(hasContentDescription(string(R.string.tap_to_play))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(string(R.string.transcriber_transcribe)).performClick()
        until { !vm.isProcessing.value && shows("(audio of") }

        // A second of a loud tone, picked as a file.
        val pcm = ByteBuffer.allocate(32_000).order(ByteOrder.LITTLE_ENDIAN)
        // A square wave, 20 samples high then 20 low, at 16,384, half of the 16-bit range, which
        // is the "peak 50%" expected below.
        repeat(16_000) { pcm.putShort(if (it % 40 < 20) 16_384 else -16_384) }
        // 44 bytes in front of the samples make room for a WAV header, so the file is 32,044
        // bytes.
        val file = File(app.cacheDir, "tone.wav").apply { writeBytes(ByteArray(44) + pcm.array()) }
        compose.onNodeWithText(string(R.string.transcriber_upload)).performClick()
        shadowOf(compose.activity).nextStartedActivityForResult.let {
            shadowOf(compose.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.onNodeWithText(string(R.string.transcriber_transcribe)).performClick()
        // The reported size, length and peak all come from the file written above.
        until { !vm.isProcessing.value && shows("(audio of 32044 bytes: 1.0 s, peak 50%)") }
        assertLeaves(leave, withTts = false)
    }

    @Test
    fun scamDetectorGivesAVerdictAndReadsItOut() {
        val vm = newViewModel(ScamDetectorViewModel::class.java)
        val leave = show(vm) { ScamDetectorScreen(it) {} }
        compose.onNodeWithText(string(R.string.scam_detector_analyze)).assertIsNotEnabled()
        // Each message replaces the last, and each answer is shown as a bullet.
        for (message in listOf("You won a prize, send your card number", "https://example.com/login")) {
            type(R.string.scam_detector_input_label, message)
            compose.onNodeWithText(string(R.string.scam_detector_analyze)).performClick()
            until { !vm.isProcessing.value && shows("• Reply to: $message") }
        }
        // The stand-in engine names no verdict.
        compose.onNodeWithText("UNCLEAR", substring = true).assertExists()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithContentDescription(string(R.string.read_this)).performClick()
        // Read out as the verdict, then the current reasons as bullets; only the last message's
        // reason remains.
        assertEquals("UNCLEAR\n• Reply to: https://example.com/login", tts().lastSpokenText)
        assertLeaves(leave)
    }

    @Test
    fun vibeVoiceAnswersSpeechAloudAndStopsMidSpeech() {
        val vm = newViewModel(VibeVoiceViewModel::class.java)
        val leave = show(vm) { VibeVoiceScreen(it) {} }
        // The audio model selected by show, kept to switch back to.
        val audioModel = vm.model.value!!
        // A model that can't hear gets no recording.
        vm.selectModel(placeModel(app, "gguf"))
        compose.onNodeWithText(string(R.string.record_audio)).assertIsNotEnabled()
        compose.onNodeWithText(string(R.string.transcriber_requires_gemma3n)).assertExists()
        vm.selectModel(audioModel)
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        record(R.string.record_audio, R.string.stop_recording)
        // One turn adds two entries, what was said and the answer.
        until { vm.conversation.value.size == 2 }
        val (said, answer) = vm.conversation.value.map { it.second }
        assertTrue(said.startsWith("Reply to: Transcribe this audio. (audio of"))
        // The answer replies to the transcript of the recording.
        assertEquals("Reply to: $said", answer)
        until { tts().lastSpokenText == answer }

        // Marks the utterance as started, so the stop control appears.
        tts().utteranceProgressListener.onStart("answer")
        compose.onNodeWithText(string(R.string.tap_to_stop)).performClick()
        // Tapping stop must halt the shadow's speech.
        assertTrue(tts().isStopped)
        until { !shows(string(R.string.tap_to_stop)) }
        // A second turn is answered in the same conversation.
        record(R.string.record_audio, R.string.stop_recording)
        // The second turn adds two more entries to the same conversation, and the newest answer is
        // spoken.
        until { vm.conversation.value.size == 4 && tts().lastSpokenText == vm.conversation.value[3].second }
        assertLeaves(leave)
    }
}
