package com.privatra.privatra.viewmodels

/**
 * Available writing modes
 */
enum class WritingMode {
    /**
     * Declaration order sets the ordinals, so reordering changes ordinal-based comparisons.
     */
    FRIENDLY, PROFESSIONAL, CONCISE
}
