// Stand-in for MediaPipe's image container (com.google.mediapipe.framework.image), part of the
// MediaPipe GenAI stand-in: only what the app uses to hand a Bitmap to a session.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
