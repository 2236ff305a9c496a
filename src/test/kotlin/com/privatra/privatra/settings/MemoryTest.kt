/*
 * Drives the memory part of Settings through Compose on Robolectric: pasting, uploading files,
 * importing chats, editing, deleting and clearing memory documents, and re-embedding when the
 * embedding model changes or memory is turned on. Each UI test first turns memory on with
 * enableMemory, then opens Settings from the home screen with openSettings. It then acts on nodes
 * and polls the app's Room DAO through until, which idles the main looper between checks. The
 * database and ThemePreferences belong to the application, so memoryOff closes the activity and
 * turns memory off after every test. The last test calls chunking, the stale-model check and the
 * label migration directly, without any UI.
 */
package com.privatra.privatra.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.privatra.privatra.MainActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.privatra.privatra.PrivaTraApplication
import com.privatra.privatra.R
import com.privatra.privatra.data.MemoryChunkEmbedding
import com.privatra.privatra.data.MemoryDocument
import com.privatra.privatra.data.MemoryProcessor
import com.privatra.privatra.data.MessageEntity
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.data.modelFile
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.placeModel
import com.privatra.privatra.screens.migrateMemoryUploadSources
import com.privatra.privatra.screens.needsReembed
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Places the catalog's embedding models and turns memory on with the first of them.
 */
fun enableMemory(app: PrivaTraApplication): Unit = runBlocking {
    // Writes a file, with its parent directories, at the path of each catalog model whose category
    // is "embedding", so those models have a file on disk when Settings lists them.
    ModelCatalog.models.filter { it.category == "embedding" }.forEach { it.modelFile(app).apply { parentFile!!.mkdirs() }.writeText("embedder") }
    // "Gecko 110M" is the name the tests later expect on every freshly embedded chunk, so it must
    // match the model selected here.
    ThemePreferences(app).apply {
        setEmbeddingEnabled(true)
        setSelectedEmbeddingModel("Gecko 110M")
        setMemoryEnabled(true)
    }
}

/**
 * Turns off only the two switches; the selected embedding model and the files written by
 * enableMemory stay as they are.
 */
fun disableMemory(app: PrivaTraApplication): Unit = runBlocking {
    ThemePreferences(app).apply {
        setEmbeddingEnabled(false)
        setMemoryEnabled(false)
    }
}

@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    /**
     * The empty rule launches no activity; openSettings builds MainActivity, and the rule finds
     * its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrivaTraApplication>()
    /**
     * Stays null until openSettings runs, so teardown closes an activity only when a test opened
     * one.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Throws if read before openSettings has set controller.
     */
    private val activity get() = controller!!.get()

    /** Settings as the app opens them, from the home screen. */
    private fun openSettings() {
        // setup() takes the activity through create, start and resume, so the home screen is
        // composed before the Settings button is clicked.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithContentDescription(string(R.string.settings)).performClick()
    }
    /**
     * A getter, so each use reads the DAO from the application's current database.
     */
    private val dao get() = app.database.memoryDao()

    @After
    fun memoryOff() {
        // The activity closes first, so the screen is gone before the memory switches change under
        // it.
        controller?.close()
        disableMemory(app)
        // Compose's UI dispatcher is shared by the tests of this class; a dispatch it posted while
        // the activity closed would be dropped with the looper's queue and leave it stalled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun string(id: Int) = app.getString(id)

    /**
     * waitUntil re-runs the block for up to 10 seconds; idling the main looper on each pass runs
     * work posted there, such as flow emissions and toasts, before the condition is checked.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    // The list grows while the test acts, so a tap goes through the node's click action rather
    // than a touch at its position.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * first() takes the flow's current emission, a snapshot of every stored memory document.
     */
    private fun docs() = runBlocking { dao.getAllMemory().first() }

    /**
     * The upload button starts an activity for result; Robolectric records it rather than
     * launching anything, and receiveResult returns a file Uri as a picker would.
     */
    private fun pickFile(file: File) {
        // Documents are named by the clock, which Robolectric holds still between actions.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.onNodeWithText(string(R.string.upload_file)).tap()
        shadowOf(activity).nextStartedActivityForResult.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun pasteUploadImportEditDeleteAndClear() {
        // The chat is stored before Settings opens, so the import list can offer "Trip".
        enableMemory(app)
        runBlocking {
            val chat = app.chatRepository.createChat("Trip")
            // The import below renders this message as "User: …", so the true flag marks it as the
            // user's turn.
            app.chatRepository.addMessage(MessageEntity("m1", chat.id, "Where do we meet?", true, 1L))
        }
        openSettings()
        // The paste field is empty, so its placeholder is the text that finds it.
        compose.onNode(hasSetTextAction() and hasText(string(R.string.paste_memory_placeholder))).performScrollTo().performTextInput("The garage code is 4711")
        // More than one "Save to memory" node exists; the first belongs to the paste field, and
        // later steps use index 1 for the upload one.
        compose.onAllNodes(hasText(string(R.string.save_to_memory))).onFirst().tap()
        // singleOrNull gives null while there are zero or several documents, so the wait ends only
        // when exactly one document has reached EMBEDDED.
        until { docs().singleOrNull()?.status == "EMBEDDED" }
        val pasted = docs().single()
        assertEquals("pasted", pasted.metadata)
        // The chunk must carry the embedding model selected in enableMemory.
        assertEquals(listOf("Gecko 110M"), runBlocking { dao.getAllChunks() }.map { it.embeddingModel })
        // The pasted entry shows its source label followed by " •"; performScrollToNode fails when
        // no node matches, so this step also checks the label.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("${string(R.string.global_memory_pasted_by)} •", substring = true))

        // Two raw bytes in a .bin file are refused with a toast and create no document.
        pickFile(File(app.cacheDir, "data.bin").apply { writeBytes(byteArrayOf(1, 2)) })
        until { compose.onAllNodes(hasText("data.bin")).fetchSemanticsNodes().isNotEmpty() }
        // Index 1 is the second "Save to memory" node, the one for the picked file.
        compose.onAllNodes(hasText(string(R.string.save_to_memory)))[1].tap()
        until { ShadowToast.showedToast(string(R.string.memory_upload_unsupported_type)) }
        pickFile(File(app.cacheDir, "notes.txt").apply { writeText("Meet at the old mill.") })
        until { compose.onAllNodes(hasText("notes.txt")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(string(R.string.save_to_memory)))[1].tap()
        // Metadata "uploaded" marks a file upload, as "pasted" marks text typed into the field.
        until { docs().any { it.fileName == "notes.txt" && it.metadata == "uploaded" && it.status == "EMBEDDED" } }

        compose.onNodeWithText(string(R.string.import_chat_history)).tap()
        until { compose.onAllNodes(hasText("Trip")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Trip").performClick()
        compose.onNodeWithText(string(R.string.import_selected_chats)).performClick()
        // An imported chat becomes a document named "Chat: " plus its title, with each message
        // prefixed by its role.
        until { docs().any { it.fileName == "Chat: Trip" && it.content == "User: Where do we meet?" } }

        // Only the pasted memory can be edited; saving re-embeds it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription(string(R.string.edit)))
        compose.onNode(hasContentDescription(string(R.string.edit))).performClick()
        compose.onNode(hasSetTextAction() and hasText("The garage code is 4711")).performTextReplacement("The garage code is 1234")
        compose.onNodeWithText(string(R.string.save)).performClick()
        // The pasted document is found by id because the list also holds the upload and the chat
        // import.
        until { docs().first { it.id == pasted.id }.let { it.content == "The garage code is 1234" && it.status == "EMBEDDED" } }

        // Three documents exist here (the pasted text, notes.txt and the chat import), so one
        // delete leaves two.
        compose.onAllNodes(hasContentDescription(string(R.string.delete))).onFirst().performClick()
        until { docs().size == 2 }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(string(R.string.clear_all)))
        compose.onNodeWithText(string(R.string.clear_all)).tap()
        // Clear all must remove the chunks as well as the documents.
        until { docs().isEmpty() && runBlocking { dao.getAllChunks() }.isEmpty() }
    }

    @Test
    fun anEmbeddingModelPickedInSettingsReembedsOnceAndTheChatRecallsTheMemory() {
        enableMemory(app)
        // Places a "gguf" chat model; its name is used later to pick it in the chat.
        val chatModel = placeModel(app, "gguf")
        openSettings()
        compose.onNode(hasSetTextAction() and hasText(string(R.string.paste_memory_placeholder))).performScrollTo().performTextInput("My locker number at the gym is 8841.")
        compose.onAllNodes(hasText(string(R.string.save_to_memory))).onFirst().tap()
        until { docs().singleOrNull()?.status == "EMBEDDED" }
        // Opens the dropdown that shows the current model, then picks the other one.
        pickEmbeddingModel("Gecko 110M", "EmbeddingGemma 300M")
        until { ShadowToast.showedToast(string(R.string.reembedding_memory_done)) }
        // The one pasted document yields one chunk, now tagged with the newly picked model.
        assertEquals(listOf("EmbeddingGemma 300M"), chunkModels())

        // Back to the home screen to open the chat.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(string(R.string.feature_ai_chat)).performClick()
        compose.onNodeWithText(string(R.string.select_model)).performClick()
        compose.onNodeWithText(chatModel.name).tap()
        // The message is typed only after the chosen chat model has loaded.
        until { app.inferenceService.getCurrentlyLoadedModel()?.name == chatModel.name }
        // Advances the main looper's clock by three seconds, so work posted with a delay runs
        // before the message is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.onNode(hasSetTextAction() and hasText(string(R.string.type_a_message))).performTextInput("what is my locker number at the gym")
        compose.onNodeWithContentDescription(string(R.string.send)).performClick()
        // "8841" appears only in the stored memory, so a reply containing it shows that the memory
        // was recalled.
        until { compose.onAllNodes(hasText("8841", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Opened from the chat's drawer, Settings leaves the re-embedding to the open chat.
        val toasts = ShadowToast.shownToastCount()
        compose.onNodeWithContentDescription(string(R.string.drawer_title)).performClick()
        compose.onNodeWithText(string(R.string.drawer_settings)).performClick()
        pickEmbeddingModel("EmbeddingGemma 300M", "Gecko 110M")
        // processing must also be false, so the wait covers the whole re-embedding run, not just
        // the chunk update.
        until { chunkModels() == listOf("Gecko 110M") && !MemoryProcessor.processing.value }
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    private fun chunkModels() = runBlocking { dao.getAllChunks() }.map { it.embeddingModel }

    private fun pickEmbeddingModel(current: String, next: String) {
        // The current model's name is the node that opens the choice list.
        compose.onNodeWithText(current).performScrollTo().performClick()
        compose.onNodeWithText(next).performClick()
    }

    @Test
    fun turningMemoryOnReembedsChunksOfAnotherModel() {
        enableMemory(app)
        runBlocking {
            // Embedding stays on while memory is off, and the stored chunk names a model other
            // than the selected one.
            ThemePreferences(app).setMemoryEnabled(false)
            dao.insert(MemoryDocument("d1", "a.txt", "Old text", "uploaded", 1L, "EMBEDDED", 1))
            dao.insertChunks(listOf(MemoryChunkEmbedding("d1_0", "d1", 0, "Old text", ByteArray(4), "Retired model")))
        }
        openSettings()
        // The second node with the "Memory" text is the one whose click turns memory on.
        compose.onAllNodes(hasText(string(R.string.memory)))[1].tap()
        until { ShadowToast.getTextOfLatestToast() == string(R.string.reembedding_memory_done) }
        // After re-embedding, the chunk carries the selected model instead of "Retired model".
        assertEquals(listOf("Gecko 110M"), runBlocking { dao.getAllChunks() }.map { it.embeddingModel })
    }

    @Test
    fun chunksOverlapAndStaleModelsAndOldLabelsAreFound(): Unit = runBlocking {
        val words = (1..250).map { "w$it" }
        // chunkText cuts windows of 100 words that start 80 words apart, so neighbours share 20
        // words. For 250 words that gives words 0–99, 80–179 and 160–249; the last window is cut
        // off at the end of the text.
        assertEquals(
            listOf(words.subList(0, 100), words.subList(80, 180), words.subList(160, 250)).map { it.joinToString(" ") },
            MemoryProcessor.chunkText(words.joinToString(" "))
        )
        // Spaces and newlines collapse to single spaces and the ends are trimmed; text shorter
        // than one window stays a single chunk.
        assertEquals(listOf("short text"), MemoryProcessor.chunkText(" short \n text "))

        val db = app.database
        // With no chunks stored, no model needs re-embedding.
        assertEquals(false, needsReembed(db, "Gecko 110M"))
        db.memoryDao().insertChunks(listOf(MemoryChunkEmbedding("c", "d", 0, "x", ByteArray(4), "Gecko 110M")))
        // Chunks that already carry the given model need no re-embedding; a different model does.
        assertEquals(false, needsReembed(db, "Gecko 110M"))
        assertEquals(true, needsReembed(db, "EmbeddingGemma 300M"))

        // Each pair holds a stored label and the value it should have after migration; only the
        // label is inserted, and createdAt is the index so sorting restores this order.
        listOf("Uploaded to memory" to "uploaded", "Pegado por ti" to "pasted", "chat_import" to "chat_import", string(R.string.global_memory_pasted_by) to "pasted")
            .forEachIndexed { i, (label, _) -> db.memoryDao().insert(MemoryDocument("m$i", "f", "c", label, i.toLong(), "EMBEDDED", 1)) }
        // Older labels, including a Spanish one and the app's localized pasted-by text, are
        // rewritten to the keys; "chat_import" stays as it is.
        migrateMemoryUploadSources(app)
        assertEquals(listOf("uploaded", "pasted", "chat_import", "pasted"), db.memoryDao().getAllMemory().first().sortedBy { it.createdAt }.map { it.metadata })
    }
}
