/*
 * Robolectric UI tests for the vibe coder screen, run with native graphics. Most tests build a
 * fresh VibeCoderViewModel from the app's factory, compose VibeCoderScreen on the rule's
 * HostActivity, and drive it through semantics nodes found by their string resources. The first
 * test walks MainActivity's screens instead. Every wait goes through until, which idles the main
 * looper between checks so that work posted to the main thread, such as replies arriving, can
 * finish while the test waits. The last test also calls extractCode directly and checks how far
 * the draggable split can move.
 */
package com.privatra.privatra.vibe

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import com.privatra.privatra.HostActivity
import com.privatra.privatra.MainActivity
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.R
import com.privatra.privatra.placeModel
import com.privatra.privatra.screens.VibeCoderScreen
import com.privatra.privatra.viewmodels.ChatViewModelFactory
import com.privatra.privatra.viewmodels.VibeCoderViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VibeCoderTest {
    @get:Rule val compose = createAndroidComposeRule<HostActivity>()

    private val app get() = compose.activity.application as PrivaTraApplication

    private fun string(id: Int) = app.getString(id)

    /**
     * Polls for up to 10 seconds. Each poll idles Robolectric's main looper before it checks the
     * condition. Without that, queued main-thread work would not run while the test waits, and the
     * condition could stay false until the timeout.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Matches a substring anywhere in the semantics tree, so the same helper can wait for text to
     * appear or to disappear.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each call builds a new instance. The sessions test relies on this to read back the sessions
     * that were kept.
     */
    private fun newViewModel() = ChatViewModelFactory(app, app.chatRepository, compose.activity).create(VibeCoderViewModel::class.java)

    /**
     * Both screen callbacks are no-op lambdas here.
     */
    private fun show(vm: VibeCoderViewModel) = compose.setContent { VibeCoderScreen(vm, {}, {}) }

    private fun prompt(text: String) {
        // The input field is found by its hint while it is still empty, which tells it apart from
        // the other text fields.
        compose.onNode(hasSetTextAction() and hasText(string(R.string.vibe_coder_prompt_hint))).performTextInput(text)
        compose.onNodeWithText(string(R.string.vibe_coder_generate)).performClick()
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it finds, or null if
     * there is none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun promptsWriteCodeIntoTheEditorAndTheCanvasShowsIt() {
        val model = placeModel(app, "gguf")
        // The feature list, settings and model picker below are driven in this MainActivity, and
        // the preview WebView is searched for in its window.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText(string(R.string.feature_vibe_coder)).performScrollTo().performClick()
        compose.onNodeWithContentDescription(string(R.string.feature_settings_title)).performClick()
        compose.onNodeWithText(string(R.string.select_model)).performClick()
        // The model placed above is picked by its name.
        compose.onNodeWithText(model.name).performClick()

        // The prompt carries an html fence. The reply is expected to echo it ("Answer: make ..."),
        // so the fenced <h1>Hi</h1> should come back as code.
        prompt("make ```html <h1>Hi</h1>```")
        until { shows("<h1>Hi</h1>") && compose.onAllNodes(hasText("Answer: make", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Both matchers must hit the same node, the text field labelled as the code editor, so
        // this proves the code reached the editor and not only the chat.
        compose.onNode(hasText(string(R.string.vibe_coder_code_editor)) and hasText("<h1>Hi</h1>")).assertExists()

        // The edited prompt replaces the reply that followed it.
        compose.onNodeWithContentDescription(string(R.string.vibe_coder_edit_resend_prompt)).performClick()
        // The edit field opens prefilled with the earlier prompt, which is how it is found here.
        compose.onNode(hasSetTextAction() and hasText("make ```html <h1>Hi</h1>```")).performTextReplacement("now ```html <p>Bye</p>```")
        compose.onNodeWithText(string(R.string.vibe_coder_resend)).performClick()
        until { shows("Answer: now") }
        compose.onNode(hasText(string(R.string.vibe_coder_code_editor)) and hasText("<p>Bye</p>")).assertExists()
        // Zero nodes means the old reply was removed, not just scrolled out of view.
        assertEquals(0, compose.onAllNodes(hasText("Answer: make", substring = true)).fetchSemanticsNodes().size)

        compose.onNodeWithText(string(R.string.vibe_coder_preview)).performClick()
        until { webView(activity.window.decorView) != null }
        // The WebView receives exactly the editor code, without the fence or the reply text around
        // it.
        assertEquals("<p>Bye</p>", shadowOf(webView(activity.window.decorView)).lastLoadDataWithBaseURL.data)
        // Going back leaves the preview and shows the editor again.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(string(R.string.vibe_coder_code_editor)).assertExists()
    }

    @Test
    fun sessionsAreMadeSwitchedClearedDeletedAndKept() {
        val vm = newViewModel()
        vm.selectModel(placeModel(app, "gguf"))
        show(vm)
        // A new session is started, so two exist: the untouched "Chat 1" and the one the next
        // prompt will name.
        compose.onNodeWithContentDescription(string(R.string.vibe_coder_new_chat)).performClick()
        // A reply without code is asked for once more; that reply stays.
        prompt("second chat")
        until { !vm.isProcessing.value && shows("for: second chat") }
        // The first prompt names the chat.
        compose.onNodeWithText("Chat 1").performClick()
        // "Chat 1" was never prompted, so it shows no reply.
        assertEquals(0, compose.onAllNodes(hasText("Answer:", substring = true)).fetchSemanticsNodes().size)
        compose.onNodeWithText("second chat").performClick()
        until { shows("for: second chat") }

        compose.onNodeWithContentDescription(string(R.string.vibe_coder_clear_chat)).performClick()
        until { !shows("for: second chat") }
        // The first delete button in the list belongs to "Chat 1", as the wait below confirms.
        compose.onAllNodes(hasContentDescriptionExactly(string(R.string.vibe_coder_delete_chat_cd)))[0].performClick()
        // Deleting asks for confirmation first.
        compose.onNodeWithText(string(R.string.vibe_coder_delete_chat_title)).assertExists()
        compose.onNodeWithText(string(R.string.delete)).performClick()
        // Clearing emptied the other session but kept it and its title, so "second chat" is the
        // only title left.
        until { !shows("Chat 1") }
        // A new view model reads the kept sessions back.
        assertEquals(listOf("second chat"), newViewModel().sessions.value.map { it.title })
    }

    @Test
    fun aFolderFileIsCreatedEditedSavedCopiedAndDeleted() {
        // A real folder under filesDir with one file, so saves and deletes can be checked on disk.
        val folder = File(app.filesDir, "site").apply { mkdirs() }
        File(folder, "a.html").writeText("<i>a</i>")
        show(newViewModel())
        compose.onNodeWithText(string(R.string.vibe_coder_open_folder)).performClick()
        shadowOf(compose.activity).nextStartedActivityForResult.let {
            shadowOf(compose.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        }
        compose.onNodeWithText("a.html").performClick()
        until { shows("<i>a</i>") }

        compose.onNodeWithContentDescription(string(R.string.vibe_coder_new_file)).performClick()
        compose.onNode(hasSetTextAction() and hasText(string(R.string.vibe_coder_file_name_label))).performTextInput("b.html")
        compose.onNodeWithText(string(R.string.vibe_coder_create)).performClick()
        // The new file must show in the list and also exist on disk.
        until { shows("b.html") && File(folder, "b.html").exists() }
        compose.onNode(hasText(string(R.string.vibe_coder_code_editor))).performTextReplacement("<b>b</b>")
        compose.onNodeWithContentDescription(string(R.string.vibe_coder_save_file)).performClick()
        // Saving writes the editor text to the file.
        until { File(folder, "b.html").readText() == "<b>b</b>" }
        // Unsaved edits can be thrown away, and the code copied.
        compose.onNode(hasText(string(R.string.vibe_coder_code_editor))).performTextReplacement("<b>gone</b>")
        compose.onNodeWithText(string(R.string.vibe_coder_discard)).performClick()
        // Discard restores the last saved content, not the text typed just before.
        until { shows("<b>b</b>") }
        compose.onNodeWithContentDescription(string(R.string.vibe_coder_copy_code)).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Copy puts the editor text into the clipboard's primary clip.
        assertEquals("<b>b</b>", clipboard.primaryClip!!.getItemAt(0).text)

        // The first "Delete" description belongs to a.html, which the checks below confirm is the
        // file removed.
        compose.onAllNodes(hasContentDescriptionExactly("Delete"))[0].performClick()
        compose.onNodeWithText(string(R.string.vibe_coder_delete_file_title)).assertExists()
        compose.onNodeWithText(string(R.string.delete)).performClick()
        until { !File(folder, "a.html").exists() }
        // Only the file created in this test remains.
        assertEquals(listOf("b.html"), folder.list()!!.toList())
    }

    @Test
    fun codeComesFromTheFirstFenceAndTheSplitStaysWithinItsBounds() {
        // Only the first fence counts: the "python" tag line is dropped and "print(1)" is
        // returned, while the later ```x``` is ignored.
        assertEquals("print(1)", VibeCoderViewModel.extractCode("Here:\n```python\nprint(1)\n```\nand ```x``` too"))
        assertNull(VibeCoderViewModel.extractCode("no code here"))
        // A fence holding only whitespace gives null, as does text with no fence at all.
        assertNull(VibeCoderViewModel.extractCode("``` ```"))

        show(newViewModel())
        val width = compose.onRoot().fetchSemanticsNode().size.width.toFloat()
        // The left edge of the new-chat button stands in for the left edge of the chat pane.
        val chatLeft = { compose.onNodeWithContentDescription(string(R.string.vibe_coder_new_chat)).fetchSemanticsNode().boundsInRoot.left }
        // The drag starts 8 px left of that edge, where the split handle is expected to be.
        val handle = { chatLeft() - 8f }
        // Dragging the handle far right leaves the chat pane a fifth; far left, three fifths.
        compose.onRoot().performTouchInput { swipe(Offset(handle(), centerY), Offset(width - 1f, centerY), 500) }
        until { chatLeft() > width * 0.75f }
        // Width of the chat pane after the drag to the right.
        val narrow = width - chatLeft()
        compose.onRoot().performTouchInput { swipe(Offset(handle(), centerY), Offset(1f, centerY), 500) }
        until { chatLeft() < width * 0.5f }
        // With a 1000 px wide root, the pane must end up between 170 and 230 px after the drag to
        // the right.
        assertEquals(0.2f, narrow / width, 0.03f)
        // After the drag to the left, the pane must take three fifths of the width, give or take
        // 0.03.
        assertEquals(0.6f, (width - chatLeft()) / width, 0.03f)
    }
}
