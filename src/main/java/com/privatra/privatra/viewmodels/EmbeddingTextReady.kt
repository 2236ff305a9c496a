/*
 * True only when embedding is enabled and the text is non-blank; null counts as blank.
 */
package com.privatra.privatra.viewmodels

internal class EmbeddingTextReady {
    suspend operator fun invoke(enabled: Boolean, text: String?): Boolean {
        return enabled && !text.isNullOrBlank()
    }
}
