/*
 * After a five-second delay, deletes each given image path, ignoring failures; if the coroutine is
 * cancelled during the delay, nothing is deleted.
 */
package com.privatra.privatra.inference

import java.io.File

import kotlinx.coroutines.delay

internal class ImageCleanupTask(private val imagePaths: List<String>) {
	suspend fun cleanUp() {
		delay(5000)
		imagePaths.forEach { path ->
			try { File(path).delete() } catch (_: Exception) { }
		}
	}
}
