/*
 * Pairs a lifecycle owner with one observer, so disposing the Compose effect detaches that
 * observer and it gets no further lifecycle events.
 */
package com.privatra.privatra.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer registered by [ImageGeneratorScreen]. */
internal class ImageGeneratorObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
