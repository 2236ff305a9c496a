/*
 * Robolectric tests of the chat rules below the screen: token cleaning, thinking and LaTeX
 * splitting, the engines' streams, regeneration, session resets, web results in the prompt and the
 * saved chat settings. Tests that need a view model build one through the factory and wait with
 * idleUntil, which runs the main looper between short sleeps. Two tests write a tiny ONNX model
 * whose next-token map makes it run past its end of turn, so any stop has to come from the app.
 */
package com.privatra.privatra.chat

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.midanix.sdk.bean.LlmStreamResult
import com.privatra.privatra.PrivaTraApplication
import androidx.compose.runtime.mutableStateOf
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.privatra.privatra.components.LatexSegment.MathPart
import com.privatra.privatra.components.LatexSegment.TextPart
import com.privatra.privatra.components.removeModelConfig
import com.privatra.privatra.components.saveModelConfig
import com.privatra.privatra.components.splitLatex
import com.privatra.privatra.components.splitThinking
import com.privatra.privatra.data.ModelConfig
import com.privatra.privatra.data.ModelPreferences
import com.privatra.privatra.inference.InferenceService
import com.privatra.privatra.websearch.SearchResult
import com.privatra.privatra.websearch.WebSearchService
import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.inference.LiteRtLmInferenceService
import com.privatra.privatra.inference.NexaInferenceService
import com.privatra.privatra.inference.OnnxInferenceService
import com.privatra.privatra.inference.OnnxTokenizer
import com.privatra.privatra.data.modelFile
import com.privatra.privatra.placeModel
import com.privatra.privatra.writeTinyOnnxModel
import java.io.File
import com.privatra.privatra.viewmodels.ChatViewModel
import com.privatra.privatra.viewmodels.ChatViewModelFactory
import com.privatra.privatra.viewmodels.ResetChatSessionAction
import com.privatra.privatra.viewmodels.ResponseCleaningService
import com.privatra.privatra.viewmodels.ResponseCleaningService.CleaningResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val app = ApplicationProvider.getApplicationContext<PrivaTraApplication>()
    /**
     * The thinking start and end markers that the cleaning and splitting code look for.
     */
    private val think = "\u200B\u200BTHINK\u200B\u200B"
    private val endThink = "\u200B\u200BENDTHINK\u200B\u200B"

    private fun viewModel() = ChatViewModelFactory(app, app.chatRepository, app).create(ChatViewModel::class.java)

    /**
     * Up to 500 rounds of 10 ms, about five seconds, before failing.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        error("condition not met")
    }

    @Test
    fun tokensAreCleanedAndEndOfTurnStops() {
        assertEquals(CleaningResult("Hi", true), ResponseCleaningService.cleanToken("Hi<end_of_turn>more"))
        assertEquals(CleaningResult("text", false), ResponseCleaningService.cleanToken("<start_of_turn>text"))
        // A newline followed by a user turn stops the reply and yields no text.
        assertEquals(CleaningResult("", true), ResponseCleaningService.cleanToken("\nuser: next"))
        assertEquals("Hello", ResponseCleaningService.sanitize("  assistant: Hello<|im_end|>\nuser: again"))
        assertEquals("Answer", ResponseCleaningService.sanitize("$think$endThink Answer"))
        // The stop token is cut out, leaving both spaces, and stopping is reported.
        assertEquals("a  b" to true, LiteRtLmInferenceService().processLlamaStopTokens("a <end_of_turn> b"))
    }

    @Test
    fun thinkingIsSplitFromTheAnswer() {
        assertEquals("plan" to "Answer", splitThinking("${think}plan${endThink}Answer"))
        // Still thinking: no end marker yet.
        assertEquals("half a plan" to "", splitThinking("${think}half a plan"))
        assertEquals(null to "Plain", splitThinking("Plain"))
    }

    @Test
    fun engineThinkingTagsBecomeMarkersAndTheStreamEndsOnCompletion() = runBlocking {
        val nexa = NexaInferenceService(app.cacheDir)
        val results = listOf(LlmStreamResult.Token("<think>"), LlmStreamResult.Token("plan"), LlmStreamResult.Token("</think>"),
            LlmStreamResult.Token("Hi"), LlmStreamResult.Completed)
        val streamed = callbackFlow {
            results.forEach { nexa.handleStreamResult(this, it, isThinkingModel = true, isHarmonyModel = false) }
            awaitClose { }
        }.toList()
        // The engine's think tags come out as the app's markers, and Completed adds no token.
        assertEquals(listOf(think, "plan", endThink, "Hi"), streamed)
    }

    @Test
    fun regeneratingAnEarlierReplyUsesItsOwnPrompt() {
        val vm = viewModel()
        vm.selectModel(placeModel(app, "gguf"))
        idleUntil { app.inferenceService.getCurrentlyLoadedModel() != null && !vm.isLoadingModel.value }
        vm.sendMessage(app, "first", null, null)
        idleUntil { !vm.isLoading.value }
        vm.sendMessage(app, "second", null, null)
        // Four messages: user first, its reply, user second, its reply.
        idleUntil { !vm.isLoading.value && vm.messages.value.size == 4 }
        val firstReply = vm.messages.value[1]
        runBlocking { app.chatRepository.updateMessageContent(firstReply.id, "stale") }
        // With index 1 marked stale, regeneration must rebuild it from first alone and leave the
        // later reply as it was.
        vm.regenerateResponse(app, firstReply.id)
        idleUntil { vm.messages.value[1].content == "Answer: first" }
        assertEquals("Answer: second", vm.messages.value[3].content)
    }

    // After "assistant:" the model writes " Hi there", its end of turn, and then the user's next
    // turn and its own again, until maxTokens.
    private val loopingPastEndOfTurn = mapOf(2 to 3, 3 to 4, 4 to 7, 7 to 0, 0 to 1, 1 to 2)

    @Test
    fun regenerationStopsAtTheEndOfTurnAndWithoutAModelEndsItsLoading() {
        val model = placeModel(app, "onnx")
        writeTinyOnnxModel(model.modelFile(app), loopingPastEndOfTurn)
        val vm = viewModel()
        vm.selectModel(model)
        idleUntil { app.inferenceService.getCurrentlyLoadedModel() != null && !vm.isLoadingModel.value }
        vm.sendMessage(app, "hello", null, null)
        idleUntil { !vm.isLoading.value && vm.messages.value.size == 2 }
        val reply = vm.messages.value[1]
        runBlocking { app.chatRepository.updateMessageContent(reply.id, "stale") }
        // Waits for the repository write to reach the message list before regenerating.
        idleUntil { vm.messages.value[1].content == "stale" }
        vm.regenerateResponse(app, reply.id)
        // Waits past both the stale text and an ellipsis, so only the new reply passes.
        idleUntil { !vm.isLoading.value && vm.messages.value[1].content !in listOf("stale", "…") }
        // The view model cut the loop at the end of turn, leaving only Hi there.
        assertEquals("Hi there", vm.messages.value[1].content.trim())

        vm.unloadModel()
        vm.regenerateResponse(app, reply.id)
        // With no model loaded, regeneration empties the reply and leaves no model load in
        // progress.
        idleUntil { !vm.isLoading.value && vm.messages.value[1].content == "" }
        assertFalse(vm.isLoadingModel.value)
    }

    @Test
    fun onnxEncodesUnknownCharsByTheirUtf8BytesAndStreamsEveryToken() = runBlocking {
        // A byte-level vocabulary: 'é' is the bytes C3 A9, written "Ã©", and a newline is "Ċ".
        val tokenizer = File(app.cacheDir, "tokenizer.json").apply { writeText("""{"model": {"vocab": {"a": 0, "Ã": 1, "©": 2, "Ċ": 3}}}""") }
        // Each character outside the vocabulary becomes one id per UTF-8 byte: 'a' is 0, 'é' is 1
        // and 2, and the newline is 3.
        assertEquals(listOf(0L, 1L, 2L, 3L), OnnxTokenizer(tokenizer).encode("aé\n"))

        val model = placeModel(app, "onnx")
        writeTinyOnnxModel(model.modelFile(app), loopingPastEndOfTurn)
        val onnx = OnnxInferenceService().apply { load(model.modelFile(app), 180) }
        val reply = onnx.generateResponseStreamWithSession("user: hello\nassistant:", model).toList().joinToString("")
        // The service itself does not stop at the end of turn: six tokens per cycle, repeated 30
        // times, make 180, the figure given to load. No newline appears because token 6 is outside
        // the loop.
        assertEquals(" Hi there<end_of_turn>user: helloassistant:".repeat(30), reply)
    }

    @Test
    fun sessionResetIsSkippedForImageChatsOnTextOnlyModels() = runBlocking {
        val vm = viewModel()
        // A task model loaded directly on the service; the test expects it not to take images.
        app.inferenceService.loadModel(placeModel(app, "task"), null, null)
        app.chatRepository.addMessage(MessageEntity("m1", "with-image", "look", true, 1L, attachmentPath = "/x.jpg", attachmentType = "image"))
        ResetChatSessionAction("with-image", vm).run()
        // Unchanged from 0: the chat holds an image message, so the reset was skipped.
        assertEquals(0L, vm.lastSessionResetAt)
        ResetChatSessionAction("text-only", vm).run()
        assertTrue(vm.lastSessionResetAt > 0L)
    }

    @Test
    fun webResultsLeadThePromptAndAFailedSearchLeavesIt() = runBlocking {
        // A search service that always returns one result.
        val found = InferenceService(app, object : WebSearchService {
            override suspend fun search(query: String, maxResults: Int) = listOf(SearchResult("Kotlin", "A language", "https://kotlinlang.org"))
        })
        assertEquals(
            "Web search results for \"what is kotlin\":\n[1] Kotlin: A language (https://kotlinlang.org)\n\nuser: what is kotlin\nassistant:",
            found.withWebResults("user: what is kotlin\nassistant:")
        )
        val failing = InferenceService(app, object : WebSearchService {
            override suspend fun search(query: String, maxResults: Int): List<SearchResult> = error("offline")
        })
        // A search that throws leaves the prompt untouched.
        assertEquals("user: hi", failing.withWebResults("user: hi"))
    }

    @Test
    fun latexIsSplitFromTextButPricesAreNot() {
        // Single dollars give inline math, double ones give display math with the spaces trimmed,
        // and $5 and $10 stay text.
        assertEquals(
            listOf(TextPart("Area "), MathPart("\\pi r^2", false), TextPart(" and "), MathPart("E=mc^2", true), TextPart(" costs $5 and $10")),
            splitLatex("Area \$\\pi r^2\$ and \$\$ E=mc^2 \$\$ costs \$5 and \$10")
        )
    }

    @Test
    fun chatSettingsAreSavedInTheirOwnFields() = runBlocking {
        val model = placeModel(app, "task")
        val preferences = ModelPreferences(app)
        // The arguments are positional; the padded system prompt checks that it is trimmed on
        // save.
        saveModelConfig(
            LlmInference.Backend.GPU, 256, "", 4096, preferences, model, mutableStateOf(20), mutableStateOf(0.5f),
            mutableStateOf(0.3f), mutableStateOf(true), mutableStateOf(false), mutableStateOf(8), mutableStateOf(false),
            mutableStateOf(true), mutableStateOf("  Be brief.  ")
        )
        // Each value lands in its own ModelConfig field, and the prompt is saved as Be brief.
        assertEquals(
            ModelConfig(256, 20, 0.5f, 0.3f, "GPU", "", true, false, 8, false, "Be brief.", 4096, true),
            preferences.getModelConfig(model.name)
        )
        // Removing the config leaves no entry for the model.
        removeModelConfig(preferences, model)
        assertEquals(null, preferences.getModelConfig(model.name))
    }
}
