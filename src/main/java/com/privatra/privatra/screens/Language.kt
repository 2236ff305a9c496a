package com.privatra.privatra.screens

/** Language option: its code and the string resource of its display name. */
data class Language(val code: String, val nameResId: Int)
