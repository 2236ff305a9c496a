/*
 * Tests the model download screen and ModelDownloader against a local HTTP server. It covers size
 * lookup, redirects with the token, resuming, manifest and zip layouts, export and import, errors,
 * and 416 or ignored ranges. FileServer serves byte arrays by the last path segment and logs every
 * request. Each test builds a ModelDownloadViewModel with the offered models, renders the screen,
 * drives it by clicks or direct calls, and checks the files under the app's files directory. After
 * each test the server is stopped and the saved token cleared.
 */
package com.privatra.privatra.models

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.privatra.privatra.HostActivity
import com.privatra.privatra.R
import com.privatra.privatra.data.DownloadStatus
import com.privatra.privatra.data.LLMModel
import com.privatra.privatra.data.ModelCatalog
import com.privatra.privatra.data.ModelDownloader
import com.privatra.privatra.data.ThemePreferences
import com.privatra.privatra.data.modelFile
import com.privatra.privatra.screens.ModelDownloadScreen
import com.privatra.privatra.viewmodels.ModelDownloadViewModel
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A file server on 127.0.0.1 that answers Range requests; under /416/ a ranged request gets 416,
 * under /norange/ it gets the whole file with a 200, and /redirect/x sends on to /x.
 */
class FileServer(private val files: Map<String, ByteArray>) {
    /**
     * Each entry reads "METHOD path range authorization", with "-" for a missing header. Entries
     * are added under a lock on the list because the handler runs on the server's thread.
     */
    val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default. The
     * server starts at construction.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val range = exchange.requestHeaders.getFirst("Range")
            synchronized(requests) { requests += "${exchange.requestMethod} $path ${range ?: "-"} ${exchange.requestHeaders.getFirst("Authorization") ?: "-"}" }
            // Only the last segment picks the file, so /x, /416/x, /norange/x and /redirect/x all
            // name the same bytes.
            val name = path.substringAfterLast('/')
            val body = files[name]
            // Reads only the open-ended "bytes=N-" form. With no Range header, start is null.
            val start = range?.removePrefix("bytes=")?.removeSuffix("-")?.toLong()
            // Order matters. Redirects come first and send no body, and missing files get 404. A
            // ranged request under /416/ gets 416 before HEAD or range handling. HEAD gets the
            // length without a body.
            when {
                path.startsWith("/redirect/") -> {
                    // "/redirect/x" sends the client on to "/x" on the same server.
                    exchange.responseHeaders.add("Location", path.removePrefix("/redirect"))
                    // A length of -1 tells HttpServer that no body follows.
                    exchange.sendResponseHeaders(302, -1)
                }
                body == null -> exchange.sendResponseHeaders(404, -1)
                start != null && path.startsWith("/416/") -> exchange.sendResponseHeaders(416, -1)
                exchange.requestMethod == "HEAD" -> {
                    exchange.responseHeaders.add("Content-Length", body.size.toString())
                    exchange.sendResponseHeaders(200, -1)
                }
                start != null && !path.startsWith("/norange/") -> {
                    // For example, start 20000 on the 50,004-byte file gives "bytes
                    // 20000-50003/50004" and sends 30,004 bytes.
                    exchange.responseHeaders.add("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
                    exchange.sendResponseHeaders(206, (body.size - start))
                    exchange.responseBody.write(body, start.toInt(), (body.size - start).toInt())
                }
                else -> {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
            // Closing ends the exchange, including bodyless ones.
            exchange.close()
        }
        start()
    }
    /**
     * Built from the port actually bound.
     */
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}

/**
 * Each pair becomes one entry. use closes the stream, which writes the zip's directory before the
 * bytes are taken.
 */
fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    @get:Rule val compose = createAndroidComposeRule<HostActivity>()

    private val app get() = compose.activity.application
    // 4 header bytes plus 50,000 patterned bytes, 50,004 in all. The pattern repeats every 251
    // bytes, so bytes written at a wrong offset fail the comparisons.
    private val gguf = "GGUF".toByteArray() + ByteArray(50_000) { (it % 251).toByte() }
    // JUnit makes a new instance for each test, so each test gets its own server and port.
    private val server = FileServer(
        mapOf(
            "Qwen3-0.6B-Q8_0.gguf" to gguf, "model.onnx" to ByteArray(3_000) { 7 }, "tokenizer.json" to "{}".toByteArray(),
            "manifest.json" to """{"files": ["unet.bin", "vae.bin"]}""".toByteArray(), "unet.bin" to ByteArray(2_000) { 1 },
            "vae.bin" to ByteArray(1_000) { 2 }, "sd.zip" to zipOf("unet/model.mnn" to ByteArray(500) { 3 }, "tokenizer.txt" to "a b".toByteArray())
        )
    )
    private lateinit var vm: ModelDownloadViewModel

    @After
    fun stopServer() {
        server.stop()
        // Clears the token saved by one test so later tests don't send it.
        runBlocking { ThemePreferences(app).setHfToken("") }
    }

    private fun string(id: Int) = app.getString(id)

    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun show(vararg offered: LLMModel) {
        vm = ModelDownloadViewModel(app, offered.toList())
        compose.setContent { ModelDownloadScreen(vm) {} }
    }

    // first throws if the list has no model with that name.
    private fun model(name: String) = vm.models.value.first { it.name == name }

    private fun download(name: String) {
        compose.onNodeWithText(name).assertExists()
        // The first download button is pressed. Each download test shows only one model.
        compose.onAllNodes(hasText(string(R.string.download)))[0].performClick()
        // Stops waiting once the download finishes or stops, so failures end the wait too.
        until { model(name).isDownloaded || !model(name).isDownloading }
    }

    @Test
    fun downloadFollowsRedirectsWithTheTokenAndTheModelReachesTheChat() {
        runBlocking { ThemePreferences(app).setHfToken("hf_secret") }
        // No size in the list: the screen asks the server for it.
        show(LLMModel("Qwen3 0.6B", "${server.url}/redirect/Qwen3-0.6B-Q8_0.gguf", 0L, "gguf"))
        // The screen fills in the size, 50,004, from the server because the entry gives 0.
        until { model("Qwen3 0.6B").totalSizeBytes == gguf.size.toLong() }
        download("Qwen3 0.6B")
        assertTrue(model("Qwen3 0.6B").isDownloaded)
        assertArrayEquals(gguf, model("Qwen3 0.6B").modelFile(app).readBytes())
        // The GET made after the redirect carries the token as a Bearer header and no range.
        assertTrue(server.requests.any { it.startsWith("GET /Qwen3-0.6B-Q8_0.gguf - Bearer hf_secret") })
        // The finished file counts as a downloaded chat model.
        assertEquals(listOf("Qwen3 0.6B"), ModelCatalog.downloadedChatModels(app).map { it.name })

        compose.onNodeWithText(string(R.string.delete)).performClick()
        until { !model("Qwen3 0.6B").isDownloaded }
        assertFalse(model("Qwen3 0.6B").modelFile(app).exists())
    }

    @Test
    fun interruptedDownloadResumesFromTheBytesOnDisk() {
        val entry = LLMModel("Qwen3 0.6B", "${server.url}/Qwen3-0.6B-Q8_0.gguf", gguf.size.toLong(), "gguf")
        // The first 20,000 bytes stand on disk as an interrupted download.
        entry.modelFile(app).apply { parentFile!!.mkdirs() }.writeBytes(gguf.copyOf(20_000))
        show(entry)
        // The view model reads the partial size from disk before any request.
        assertEquals(20_000L, model("Qwen3 0.6B").downloadedSizeBytes)
        download("Qwen3 0.6B")
        assertArrayEquals(gguf, entry.modelFile(app).readBytes())
        // The download asks only for the bytes after those already on disk.
        assertTrue(server.requests.any { it.startsWith("GET /Qwen3-0.6B-Q8_0.gguf bytes=20000-") })
    }

    @Test
    fun multiFileManifestAndZipModelsLandWhereTheirLoadersLook() {
        // The declared 3,002 bytes are the 3,000-byte model plus the 2-byte tokenizer. Both files
        // land in a folder named after the model, with the space replaced.
        val onnx = LLMModel("Tiny ONNX", "${server.url}/model.onnx", 3_002L, "onnx", additionalFiles = listOf("${server.url}/tokenizer.json"))
        // The manifest lists two files totalling 3,000 bytes, each fetched into
        // image_generator/bins.
        val bins = LLMModel("Image bins", "${server.url}/manifest.json", 3_000L, "image_generator", category = "image_generation")
        // The zip is unpacked under sd_models/Tiny_SD, keeping its subfolders.
        val sd = LLMModel("Tiny SD", "${server.url}/sd.zip", 600L, "mnn_cpu", category = "image_generation")
        show(onnx, bins, sd)
        // The three downloads are started together through the view model, not the screen.
        for (entry in listOf(onnx, bins, sd)) vm.downloadModel(entry)
        until { vm.models.value.none { it.isDownloading } }
        assertTrue(File(app.filesDir, "models/Tiny_ONNX/model.onnx").length() == 3_000L && File(app.filesDir, "models/Tiny_ONNX/tokenizer.json").isFile)
        assertEquals(listOf(1_000L, 2_000L), listOf("vae.bin", "unet.bin").map { File(app.filesDir, "image_generator/bins/$it").length() })
        assertEquals("a b", File(app.filesDir, "sd_models/Tiny_SD/tokenizer.txt").readText())
        assertEquals(500L, File(app.filesDir, "sd_models/Tiny_SD/unet/model.mnn").length())
        // The temporary zip in the cache is removed after unpacking.
        assertFalse(File(app.cacheDir, "Tiny_SD.zip").exists())
        assertTrue(vm.models.value.all { it.isDownloaded })
    }

    @Test
    fun exportedZipImportsBackAndDeleteRemovesIt() {
        // A model already on disk that can be exported.
        val sdDir = File(app.filesDir, "sd_models/Tiny_SD").apply { mkdirs() }
        File(sdDir, "unet").mkdirs()
        File(sdDir, "unet/model.mnn").writeBytes(ByteArray(500) { 3 })
        show(LLMModel("Tiny SD", "${server.url}/sd.zip", 500L, "mnn_cpu", category = "image_generation"))
        compose.onNodeWithText(string(R.string.export)).performClick()
        val exported = File(app.cacheDir, "exported.zip")
        until { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        // Export asks for a destination, and the shadow answers it with a cache file Uri. The wait
        // ends once the file is written and the temporary zip is gone.
        shadowOf(compose.activity).nextStartedActivityForResult.let {
            shadowOf(compose.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        }
        until { exported.length() > 0 && !File(app.cacheDir, "Tiny_SD.zip").exists() }

        compose.onNodeWithContentDescription(string(R.string.import_model)).performClick()
        // Import picks the same file; its name is typed before confirming.
        shadowOf(compose.activity).nextStartedActivityForResult.let {
            shadowOf(compose.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        }
        compose.onNode(hasSetTextAction()).performTextInput("Imported SD")
        compose.onNodeWithText(string(R.string.import_model)).performClick()
        until { vm.models.value.any { it.name == "Imported SD" && it.isDownloaded } }
        // The imported model is unpacked under a folder named after the typed name.
        assertEquals(500L, File(app.filesDir, "sd_models/Imported_SD/unet/model.mnn").length())
        // The import is remembered for the next visit.
        until { ModelDownloadViewModel(app, emptyList()).models.value.any { it.name == "Imported SD" } }

        // Deleting the model removes its folder.
        vm.deleteModel(model("Imported SD"))
        until { !File(app.filesDir, "sd_models/Imported_SD").exists() }
    }

    @Test
    fun aMissingFileShowsTheErrorDialog() {
        show(LLMModel("Missing", "${server.url}/nothing.gguf", 10L, "gguf"))
        download("Missing")
        // A 404 shows an error dialog that names the status.
        until { compose.onAllNodes(hasText("HTTP 404", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(string(R.string.ok)).performClick()
        // Dismissing the dialog leaves the model not downloading.
        assertFalse(model("Missing").isDownloading)
    }

    @Test
    fun a416MeansCompleteAndAnIgnoredRangeStartsOver() = runBlocking {
        val downloader = ModelDownloader(app)
        val complete = LLMModel("Complete", "${server.url}/416/Qwen3-0.6B-Q8_0.gguf", 0L, "gguf")
        // The whole file is already on disk, so the ranged request gets 416.
        complete.modelFile(app).apply { parentFile!!.mkdirs() }.writeBytes(gguf)
        // The downloader takes the 416 as complete: its last status reports the full size as both
        // downloaded and total.
        assertEquals(DownloadStatus(gguf.size.toLong(), gguf.size.toLong(), 0), downloader.downloadModel(complete).toList().last())
        assertArrayEquals(gguf, complete.modelFile(app).readBytes())

        val ignored = LLMModel("Ignored", "${server.url}/norange/Qwen3-0.6B-Q8_0.gguf", gguf.size.toLong(), "gguf")
        // A 1,000-byte partial file. The /norange/ path answers the ranged request with the whole
        // file and a 200.
        ignored.modelFile(app).writeBytes(gguf.copyOf(1_000))
        val statuses = downloader.downloadModel(ignored).toList()
        // A status at 0 bytes shows that the download started over instead of appending to the
        // partial file.
        assertTrue(statuses.any { it.bytesDownloaded == 0L })
        assertArrayEquals(gguf, ignored.modelFile(app).readBytes())
    }
}
