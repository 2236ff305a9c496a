package com.privatra.privatra.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle

// $$block$$, or $inline$ whose ends touch no space, so that "$5 and $10" stays text.
private val MATH = Regex("""\$\$(.+?)\$\$|\$(?=\S)([^$\n]+?)(?<=\S)\$""", RegexOption.DOT_MATCHES_ALL)

/**
 * Splits a reply into its text and its LaTeX math, in order.
 */
fun splitLatex(text: String): List<LatexSegment> {
    val segments = mutableListOf<LatexSegment>()
    var last = 0
    for (match in MATH.findAll(text)) {
        if (match.range.first > last) segments += LatexSegment.TextPart(text.substring(last, match.range.first))
        val block = match.groups[1]
        segments += if (block != null) LatexSegment.MathPart(block.value.trim(), true) else LatexSegment.MathPart(match.groupValues[2], false)
        last = match.range.last + 1
    }
    if (last < text.length) segments += LatexSegment.TextPart(text.substring(last))
    return segments
}

/**
 * The reply with its math set in monospace on a tint, a block on lines of its own.
 */
fun latexAnnotated(text: String, mathBackground: Color): AnnotatedString = buildAnnotatedString {
    for (segment in splitLatex(text)) {
        when (segment) {
            is LatexSegment.TextPart -> append(segment.text)
            is LatexSegment.MathPart -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = mathBackground)) {
                append(if (segment.isBlock) "\n${segment.latex}\n" else segment.latex)
            }
        }
    }
}
