/*
 * Tests the image generator screen and, directly, ImageGeneratorHelper. The model is faked by a
 * unet.mnn file written under sd_models/Tiny_SD in the app's files directory. The show helper
 * creates that folder, optionally writes the file, renders the screen and presses load. The
 * generate helper types a prompt and presses generate. Progress is read from the pager's "page /
 * images" label, and until idles the main looper while waiting up to 10 seconds, since generation
 * takes longer than a chat reply.
 */
package com.privatra.privatra.imagegen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToIndex
import com.privatra.privatra.HostActivity
import com.privatra.privatra.R
import com.privatra.privatra.screens.ImageGeneratorScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageGeneratorTest {
    @get:Rule val compose = createAndroidComposeRule<HostActivity>()

    /**
     * Read on each use from the activity that the rule launched.
     */
    private val app get() = compose.activity.application

    private fun string(id: Int) = app.getString(id)

    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    // The pager's "page / images" line.
    private fun shown(page: Int, images: Int) = compose.onAllNodes(hasText("$page / $images")).fetchSemanticsNodes().isNotEmpty()

    private fun show(modelFiles: Boolean) {
        // The folder is always made, but the weights file only when asked for; without it, loading
        // fails.
        File(app.filesDir, "sd_models/Tiny_SD").apply { mkdirs() }.let { if (modelFiles) File(it, "unet.mnn").writeText("weights") }
        // Both screen callbacks are left empty.
        compose.setContent { ImageGeneratorScreen({}, {}) }
        compose.onNodeWithText(string(R.string.image_generator_load_model)).performClick()
    }

    private fun generate(prompt: String) {
        // The prompt is the screen's only text field. It is scrolled into view before typing
        // because the screen scrolls.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(prompt)
        compose.onNodeWithText(string(R.string.image_generator_generate)).performScrollTo().performClick()
    }

    @Test
    fun promptsMakeImagesAndTheLastPageMakesTheNext() {
        show(modelFiles = true)
        // The unload button appears only once the model has loaded.
        until { compose.onAllNodes(hasText(string(R.string.unload_model))).fetchSemanticsNodes().isNotEmpty() }
        generate("a red fox")
        // The first image is the last page, so the next one is made at once; one at a time.
        until { shown(1, 2) }
        // Reaching the second image, now the last, makes a third.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        until { shown(2, 3) }

        // The save button is matched inside the scrolling content. Saving inserts into the content
        // resolver, whose shadow records each insert, so the wait looks for one with a PNG type.
        compose.onNode(hasText(string(R.string.image_generator_save)) and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()
        until { shadowOf(app.contentResolver).insertStatements.any { it.contentValues.getAsString("mime_type") == "image/png" } }

        compose.onNodeWithText(string(R.string.unload_model)).performScrollTo().performClick()
        // With no model loaded, generating is disabled and the load button returns.
        compose.onNodeWithText(string(R.string.image_generator_generate)).assertIsNotEnabled()
        compose.onNodeWithText(string(R.string.image_generator_load_model)).assertExists()
    }

    @Test
    fun seedsAndInputImagesChangeThePicture(): Unit = kotlinx.coroutines.runBlocking {
        File(app.filesDir, "sd_models/Tiny_SD").apply { mkdirs() }.let { File(it, "unet.mnn").writeText("weights") }
        val helper = ImageGeneratorHelper(app)
        // A weights file present on disk is enough for initialize to report success here.
        assertEquals(true, helper.initialize(File(app.filesDir, "sd_models/Tiny_SD").path, useGpu = false))
        val first = helper.generateImage("a red fox", 20, 1, useGpu = false)!!
        // The two calls differ only in their third argument, so differing pictures show that this
        // argument changes the output.
        val second = helper.generateImage("a red fox", 20, 2, useGpu = false)!!
        val red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Uses the same arguments as the first call, with a solid red input image and 0.0f added.
        val fromInput = helper.generateImage("a red fox", 20, 1, red, 0.0f, useGpu = false)!!
        assertEquals(false, first.sameAs(second))
        // With nothing denoised, the input comes through whole.
        assertEquals(Color.RED, fromInput.getPixel(10, 10))
        helper.close()
    }

    @Test
    fun anInputImageIsUsedAndAMissingModelShowsTheLoadError() {
        show(modelFiles = false)
        // Without the weights file, loading shows the failure text.
        until { compose.onAllNodes(hasText(string(R.string.image_generator_failed_load))).fetchSemanticsNodes().isNotEmpty() }

        // Writing the file afterwards lets a second load succeed on the same screen.
        File(app.filesDir, "sd_models/Tiny_SD/unet.mnn").writeText("weights")
        compose.onNodeWithText(string(R.string.image_generator_load_model)).performClick()
        until { compose.onAllNodes(hasText(string(R.string.unload_model))).fetchSemanticsNodes().isNotEmpty() }
        // A blue 8 by 8 PNG in the cache serves as the picked image.
        val png = File(app.cacheDir, "input.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText(string(R.string.image_generator_select_image)).performScrollTo().performClick()
        // The picker is started for a result, and the shadow answers it with RESULT_OK and the
        // PNG's file Uri.
        shadowOf(compose.activity).nextStartedActivityForResult.let {
            shadowOf(compose.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // A picked image appears as a preview.
        compose.onNodeWithContentDescription(string(R.string.image_generator_input_image)).assertExists()
        generate("the same, in winter")
        until { shown(1, 2) }
        // The white close icon takes the input image away.
        compose.onNodeWithContentDescription(string(R.string.close)).performScrollTo().performClick()
        // Removing the input brings the select-image button back.
        compose.onNodeWithText(string(R.string.image_generator_select_image)).assertExists()
    }
}
