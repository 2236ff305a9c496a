package com.privatra.privatra.viewmodels

import android.content.Context
import com.privatra.privatra.inference.InferenceService
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The model's verdict on a message and the reasons it gives; UNCLEAR when it names none.
 */
data class ScamVerdict(val verdict: String, val reasons: List<String>)

/**
 * Judges whether a pasted message or link is a scam.
 */
class ScamDetectorViewModel(context: Context, inferenceService: InferenceService) : ToolViewModel(context, inferenceService) {
    val input = MutableStateFlow("")

    fun analyze() {
        val text = input.value
        if (text.isBlank()) return
        launchTask { generate(it, scamPrompt(text)) }
    }

    companion object {
        private val VERDICT = Regex("""^\W*verdict\W*(scam|suspicious|safe)\b""", RegexOption.IGNORE_CASE)
        private val BULLET = Regex("""^\s*(?:[-*•]|\d+[.)])\s*""")

        fun scamPrompt(text: String): String = prompt(
            "Decide whether the user's message or link is a scam. Answer with one line \"VERDICT: SCAM\", " +
                "\"VERDICT: SUSPICIOUS\" or \"VERDICT: SAFE\", then one line per reason, each starting with \"- \".",
            text
        )

        /**
         * The verdict line's word, and the reasons: the bulleted lines, or else every other line.
         */
        fun parseVerdict(reply: String): ScamVerdict {
            val lines = reply.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val verdictLine = lines.firstOrNull { VERDICT.containsMatchIn(it) }
            val verdict = verdictLine?.let { VERDICT.find(it)!!.groupValues[1].uppercase() } ?: "UNCLEAR"
            val rest = lines.filter { it != verdictLine && !it.trimEnd(':').equals("reasons", ignoreCase = true) }
            val bulleted = rest.filter { BULLET.containsMatchIn(it) }
            return ScamVerdict(verdict, (bulleted.ifEmpty { rest }).map { it.replace(BULLET, "") })
        }
    }
}
