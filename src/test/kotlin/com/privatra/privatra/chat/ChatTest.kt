/*
 * Drives the chat screen under Robolectric with Compose UI tests, using models that placeModel
 * puts on disk for each format, and checks what the screen shows against what the chat repository
 * stores. Before each test, showChat builds a ChatViewModel from the application's repository and
 * renders ChatScreen with it. Helpers then pick a model through its menu, type and send prompts,
 * and wait on view model state. Every wait goes through until, which idles the main looper on each
 * poll so that coroutines resumed there can finish. Tests read stored messages straight from the
 * repository to check content, counts and token rates.
 */
package com.privatra.privatra.chat

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import com.privatra.privatra.HostActivity
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.R
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelConfig
import com.privatra.privatra.data.ModelPreferences
import com.privatra.privatra.placeModel
import com.privatra.privatra.screens.ChatScreen
import com.privatra.privatra.ui.theme.PrivaTraTheme
import com.privatra.privatra.viewmodels.ChatViewModel
import com.privatra.privatra.viewmodels.ChatViewModelFactory
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    /**
     * Launches HostActivity, whose content each test replaces, and gives the node finders used
     * throughout.
     */
    @get:Rule val compose = createAndroidComposeRule<HostActivity>()

    /**
     * Both are set in showChat, which JUnit runs before every test, so each test gets a fresh view
     * model.
     */
    private lateinit var app: PrivaTraApplication
    private lateinit var vm: ChatViewModel

    @Before
    fun showChat() {
        app = compose.activity.application as PrivaTraApplication
        vm = ChatViewModelFactory(app, app.chatRepository, compose.activity).create(ChatViewModel::class.java)
        // The theme wraps the screen so it composes as it does in the app.
        compose.setContent { PrivaTraTheme { ChatScreen(vm) } }
    }

    /**
     * Strings come from resources, so lookups match the text the screen shows in the test's
     * locale.
     */
    private fun string(id: Int) = app.getString(id)

    // The view model's coroutines resume on the main looper, which the wait must run.
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) {
        // Runs the queued main-looper tasks before each check; waitUntil polls this until the
        // condition holds and fails after 5 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Opens the model menu by its current label, which is the selected model's name or the
     * select-model prompt when none is chosen. It then clicks the model and waits until the
     * inference service reports that model loaded and the view model has stopped loading.
     */
    private fun pick(model: LLMModel) {
        vm.refreshAvailableModels()
        compose.onNodeWithText(vm.selectedModel.value?.name ?: string(R.string.select_model)).performClick()
        compose.onNodeWithText(model.name).performClick()
        until { app.inferenceService.getCurrentlyLoadedModel()?.name == model.name && !vm.isLoadingModel.value }
        // Lets the first-generation guard of the load run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    private fun send(text: String) {
        // The input is found as the editable node that carries the type-a-message text, which it
        // shows while empty.
        compose.onNode(hasSetTextAction() and hasText(string(R.string.type_a_message))).performTextInput(text)
        compose.onNodeWithContentDescription(string(R.string.send)).performClick()
        // Returns only after the reply ends, so callers can read stored messages at once.
        waitIdle()
    }

    private fun waitIdle() = until { !vm.isLoading.value }

    /**
     * Matches substrings on any node and only counts matches, so an absent text gives false
     * instead of failing the test.
     */
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Needs an open chat; with no current chat id, the !! throws.
     */
    private fun stored() = runBlocking { app.chatRepository.getMessagesForChat(vm.currentChatId.value!!) }

    @Test
    fun everyFormatStreamsACleanedStoredReplyAndThinkingShowsApart() {
        // An empty message can't be sent.
        compose.onNodeWithContentDescription(string(R.string.send)).assertIsNotEnabled()
        // Each format's expected reply to "hello". All four rounds run in the same chat, one after
        // another.
        val replies = mapOf("task" to "You said: hello", "gguf" to "Answer: hello", "onnx" to "Hi there", "litertlm" to "Reply to: hello")
        for ((format, reply) in replies) {
            pick(placeModel(app, format))
            send("hello")
            until { shows(reply) }
            // substringAfter returns the whole text when the marker is absent, so replies without
            // thinking are compared as stored. For a reply with thinking, only the answer after
            // the marker is compared.
            assertEquals(reply, stored().last().content.substringAfter("\u200B\u200BENDTHINK\u200B\u200B"))
        }
        // LiteRT-LM's thinking is stored between the markers and shown in its own box.
        compose.onNodeWithText(string(R.string.thinking_label)).assertExists()
        // The thinking text of the LiteRT-LM reply, shown apart from the answer.
        compose.onNodeWithText("The message has 1 words.").assertExists()
        val messages = stored()
        // Four rounds, each a prompt and a reply: 4 × 2 = 8 messages.
        assertEquals(8, messages.size)
        assertTrue(messages.filter { !it.isFromUser }.all { it.tokensPerSecond != null })
        // Switching models kept the conversation in one chat.
        assertEquals(1, vm.chats.value.size)
    }

    @Test
    fun assistantEditRegenerateAndPromptResend() {
        pick(placeModel(app, "gguf"))
        send("first question")
        until { shows("Answer: first question") }

        // The exact match leaves out other descriptions that contain the word. Index 0 is the
        // prompt's button and index 1 the reply's, as they appear in the tree.
        val editButtons = hasContentDescriptionExactly(string(R.string.edit))
        compose.onAllNodes(editButtons)[1].performClick()
        // The editor is found by the reply text it opens with.
        compose.onNode(hasSetTextAction() and hasText("Answer: first question")).performTextReplacement("edited by hand")
        compose.onNodeWithText(string(R.string.save)).performClick()
        until { stored().last().content == "edited by hand" }

        compose.onNodeWithContentDescription(string(R.string.regenerate_response)).performClick()
        // Regenerating replaces the hand edit with the model's answer again.
        until { stored().last().content == "Answer: first question" && !vm.isLoading.value }

        // The prompt's edit button opens the editor holding its text; resend replaces the reply.
        compose.onAllNodes(editButtons)[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("first question")).performTextReplacement("second question")
        compose.onNodeWithText(string(R.string.vibe_coder_resend)).performClick()
        until { stored().last().content == "Answer: second question" }
        // Only two messages remain, so the resend replaced the old prompt and reply instead of
        // adding to them.
        assertEquals(listOf("second question", "Answer: second question"), stored().map { it.content })

        compose.onNodeWithContentDescription(string(R.string.reload_model)).performClick()
        // Reloading the model records when the session was reset.
        until { vm.lastSessionResetAt > 0L }
    }

    /**
     * The drawer opens from the button described by the drawer title.
     */
    private fun openDrawer() = compose.onNodeWithContentDescription(string(R.string.drawer_title)).performClick()

    private fun rowMenu(title: String, item: Int) {
        // The drawer's list composes only the rows in view.
        val menu = hasContentDescription(string(R.string.more_options)) and hasParent(hasText(title))
        // The drawer's list is found as the scrollable node that contains the recent-chats
        // heading, and it is scrolled until the row's button is composed.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(string(R.string.drawer_recent_chats)))).performScrollToNode(menu)
        compose.onNode(menu).performClick()
        compose.onNodeWithText(string(item)).performClick()
    }

    @Test
    fun drawerOpensRenamesDeletesChatsAndManagesCreators() {
        // Two chats are made: "alpha", then "beta" in a new chat, each titled by its first prompt.
        pick(placeModel(app, "task"))
        send("alpha")
        openDrawer()
        compose.onNodeWithText(string(R.string.drawer_new_chat)).performClick()
        send("beta")
        until { vm.chats.value.size == 2 }

        openDrawer()
        // Opening an older chat loads its stored reply.
        compose.onNodeWithText("alpha").performClick()
        until { shows("You said: alpha") }

        openDrawer()
        rowMenu("alpha", R.string.action_rename)
        compose.onNode(hasSetTextAction() and hasText("alpha")).performTextReplacement("renamed")
        compose.onNodeWithText(string(R.string.save)).performClick()
        rowMenu("beta", R.string.action_delete)
        // The delete label now also appears on the confirmation; the first match is clicked.
        compose.onAllNodes(hasText(string(R.string.action_delete)))[0].performClick()
        // Only the renamed chat is left.
        until { vm.chats.value.map { it.title } == listOf("renamed") }

        // A creator is added, edited and opened: its persona leads the prompts of its chat.
        compose.onNodeWithContentDescription(string(R.string.creator_screen_title)).performClick()
        // The creator form's fields are found by the label text each one shows while empty.
        compose.onNode(hasSetTextAction() and hasText(string(R.string.chat_title))).performTextInput("Pirate")
        compose.onNode(hasSetTextAction() and hasText(string(R.string.creator_system_prompt_label))).performTextInput("Talk like a sailor.")
        compose.onNodeWithText(string(R.string.save)).performClick()
        until { vm.creators.value.size == 1 }
        rowMenu("Pirate", R.string.edit)
        compose.onNode(hasSetTextAction() and hasText("Talk like a sailor.")).performTextReplacement("Talk like a pirate.")
        compose.onNodeWithText(string(R.string.save)).performClick()
        // single() also checks that editing did not add a second creator.
        until { vm.creators.value.single().personaPrompt == "Talk like a pirate." }
        compose.onNodeWithText("Pirate").performClick()
        // Opening a creator starts a chat tied to it and makes that chat current.
        until { vm.chats.value.any { it.creatorId != null && it.id == vm.currentChatId.value } }
        // The creator's persona is put first, as a system line, ahead of the prompt.
        assertTrue(runBlocking { vm.applyPerModelSystemPrompt("user: hi", vm.getCurrentModel()) }.startsWith("system: Talk like a pirate."))

        openDrawer()
        compose.onNodeWithText(string(R.string.drawer_clear_all_chats)).performClick()
        compose.onNodeWithText(string(R.string.action_delete_all)).performClick()
        // Clearing removes every chat and leaves none open.
        until { vm.chats.value.isEmpty() && vm.currentChatId.value == null }

        openDrawer()
        // Creators outlive the cleared chats and are deleted on their own.
        rowMenu("Pirate", R.string.action_delete)
        compose.onAllNodes(hasText(string(R.string.action_delete)))[0].performClick()
        until { vm.creators.value.isEmpty() }
    }

    @Test
    fun blankGgufReplyResetsAndResendsOnceThenShowsNoResponse() {
        val model = placeModel(app, "gguf")
        // A 12-token context window is small enough that a second prompt carrying the first turn
        // overflows it.
        runBlocking { ModelPreferences(app).setModelConfig(model.name, ModelConfig(64, 40, 0.9f, 0.7f, null, null, false, false, contextWindowSize = 12)) }
        try {
            pick(model)
            send("one two three")
            // The second prompt carries the first turn and overflows the context: the session is
            // reset and the prompt resent without history, which fits.
            send("four five six")
            until { stored().last().content == "Answer: four five six" }
            // The resend without history does not store the prompt a second time.
            assertEquals(1, stored().count { it.content == "four five six" })

            // Twelve words, w1 to w12, overflow the window even without history. The single retry
            // gives a blank reply, so the no-response text is stored and shown.
            send((1..12).joinToString(" ") { "w$it" })
            until { stored().last().content == string(R.string.no_response_produced) }
            assertTrue(shows(string(R.string.no_response_produced)))
        } finally {
            // Settings outlive the test in the process.
            runBlocking { ModelPreferences(app).removeModelConfig(model.name) }
        }
    }

    @Test
    fun missingModelFileShowsTheLoadError() {
        val model = placeModel(app, "task")
        vm.refreshAvailableModels()
        compose.onNodeWithText(string(R.string.select_model)).performClick()
        // The model files are removed after the menu lists the model but before it is chosen, so
        // loading fails.
        java.io.File(app.filesDir, "models").deleteRecursively()
        compose.onNodeWithText(model.name).performClick()
        until { shows(string(R.string.model_load_failed)) }
        // A failed load leaves no model loaded.
        assertNull(app.inferenceService.getCurrentlyLoadedModel())
    }
}
