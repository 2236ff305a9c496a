package com.privatra.privatra.screens

suspend fun isSelected(modelId: Boolean): Boolean {
    // Returns the argument unchanged; nothing here suspends.
    return modelId
}
