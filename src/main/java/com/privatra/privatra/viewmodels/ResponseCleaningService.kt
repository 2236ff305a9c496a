package com.privatra.privatra.viewmodels

import com.privatra.privatra.inference.THINK_END
import com.privatra.privatra.inference.THINK_START

/**
 * Cleans raw model output: the engines' special tokens are removed, and an end-of-turn token, or
 * the model starting to write the user's next turn, counts as a stop.
 */
object ResponseCleaningService {
    data class CleaningResult(val cleanedToken: String, val shouldStop: Boolean)

    private val stopSequences = listOf("<end_of_turn>", "<|im_end|>", "<|eot_id|>", "<|endoftext|>", "</s>", "\nuser:")
    private val specialTokens = listOf("<start_of_turn>", "<|im_start|>", "<|start_header_id|>", "<|end_header_id|>", "<bos>", "<s>")

    fun cleanToken(token: String): CleaningResult {
        if (stopSequences.any { token.contains(it) }) {
            // Text before the stop belongs to the answer.
            val before = stopSequences.filter { token.contains(it) }.minOf { token.substringBefore(it) }
            return CleaningResult(removeSpecialTokens(before), true)
        }
        return CleaningResult(removeSpecialTokens(token), false)
    }

    /**
     * The whole reply as it is stored: everything from a stop on is dropped, special tokens and a
     * leading "assistant:" role tag are removed, and an empty thinking section is dropped.
     */
    fun sanitize(text: String): String {
        var cleaned = text
        for (stop in stopSequences) cleaned = cleaned.substringBefore(stop)
        cleaned = removeSpecialTokens(cleaned).replace(THINK_START + THINK_END, "")
        return cleaned.trimStart().removePrefix("assistant:").trim()
    }

    private fun removeSpecialTokens(text: String): String =
        specialTokens.fold(text) { acc, special -> acc.replace(special, "") }
}
