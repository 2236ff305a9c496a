/*
 * One chat message: role and text, keyed by a random UUID by default.
 */
package com.privatra.privatra.viewmodels

data class VibeChatMessage(
    val id: String = java.util.UUID.randomUUID().toString(),
    val role: String,
    val text: String
)
