/*
 * Plain JUnit checks of pure helpers from the tool view models and the supported language list,
 * with no Android runtime. They cover writing, translation, transcription and conversation
 * prompts, language codes and names, parsing a scam verdict from free text, and cutting an answer
 * out of raw model output.
 */
package com.privatra.privatra.tools

import com.privatra.privatra.inference.THINK_END
import com.privatra.privatra.inference.THINK_START
import com.privatra.privatra.screens.supportedLanguages
import com.privatra.privatra.viewmodels.ScamDetectorViewModel.Companion.parseVerdict
import com.privatra.privatra.viewmodels.ScamVerdict
import com.privatra.privatra.viewmodels.ToolViewModel
import com.privatra.privatra.viewmodels.TranslatorViewModel
import com.privatra.privatra.viewmodels.VibeVoiceViewModel
import com.privatra.privatra.viewmodels.WritingAidViewModel
import com.privatra.privatra.viewmodels.WritingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolRulesTest {
    /**
     * Throws NoSuchElementException when no supported language has the code.
     */
    private fun language(code: String) = supportedLanguages.first { it.code == code }

    @Test
    fun eachWritingModeAsksForItsToneAndTheTextIsTheUserTurn() {
        val prompts = WritingMode.entries.map { WritingAidViewModel.writingPrompt("hi there", it) }
        // Three distinct prompts, so no two writing modes share the same wording.
        assertEquals(3, prompts.distinct().size)
        // Each prompt is a system line, a blank line, the text as the user turn, and an open
        // assistant turn.
        assertTrue(prompts.all { it.startsWith("system: ") && it.endsWith("\n\nuser: hi there\nassistant:") })
        // Indexing by ordinal works because prompts were mapped from entries in order.
        assertTrue(prompts[WritingMode.CONCISE.ordinal].contains("concise"))
    }

    @Test
    fun translationNamesBothLanguagesOrLeavesTheSourceToTheModel() {
        // A null source leaves naming the source language to the model.
        assertTrue(TranslatorViewModel.translationPrompt("hola", null, language("fr")).contains("from the language it is written in into French."))
        assertTrue(TranslatorViewModel.translationPrompt("x", language("zh-TW"), language("en")).contains("from Chinese (Taiwan) into English."))
        assertTrue(ToolViewModel.transcriptionPrompt(language("de")).contains("word for word, in German,"))
    }

    @Test
    fun everyLanguageHasItsOwnCodeNameAndAKnownLocale() {
        assertEquals(supportedLanguages.size, supportedLanguages.map { it.code }.distinct().size)
        assertEquals(supportedLanguages.size, supportedLanguages.map { it.nameResId }.distinct().size)
        // englishName must give a real name, not just the code.
        supportedLanguages.forEach { assertNotEquals(it.code, TranslatorViewModel.englishName(it)) }
    }

    @Test
    fun theConversationKeepsItsTurnsInOrder() {
        val prompt = VibeVoiceViewModel.conversationPrompt(listOf(true to "hi", false to "hello", true to "bye"))
        assertTrue(prompt.endsWith("\n\nuser: hi\nassistant: hello\nuser: bye\nassistant:"))
    }

    @Test
    fun theVerdictComesFromItsLineAndTheReasonsFromTheRest() {
        // The line after "VERDICT:" gives the verdict; "-" and "*" bullets are stripped from the
        // reasons.
        assertEquals(ScamVerdict("SCAM", listOf("asks for a card number", "urgent")), parseVerdict("VERDICT: SCAM\n- asks for a card number\n* urgent"))
        // Case, bold markers, a "Reasons:" header and numbering are all tolerated.
        assertEquals(ScamVerdict("SUSPICIOUS", listOf("odd link")), parseVerdict("**Verdict:** suspicious\nReasons:\n1. odd link"))
        // Without a verdict line the verdict is UNCLEAR and the whole text becomes the reason.
        assertEquals(ScamVerdict("UNCLEAR", listOf("It looks fine.")), parseVerdict("It looks fine."))
    }

    @Test
    fun answersLeaveOutThinkingAndWhatFollowsAStop() {
        // The thinking block and everything after <end_of_turn> are dropped.
        assertEquals("Hello", ToolViewModel.answerOf("${THINK_START}hmm${THINK_END}Hello<end_of_turn>junk"))
        // An unclosed thinking block leaves no answer at all.
        assertEquals("", ToolViewModel.answerOf("${THINK_START}still thinking"))
    }
}
