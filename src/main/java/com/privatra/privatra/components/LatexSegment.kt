package com.privatra.privatra.components

/**
 * Sealed interface representing plain text and LaTeX math segments.
 */
sealed interface LatexSegment {
    data class TextPart(val text: String) : LatexSegment
    /**
     * isBlock separates block math from inline math.
     */
    data class MathPart(val latex: String, val isBlock: Boolean) : LatexSegment
}
