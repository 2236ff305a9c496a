/*
 * Suspending function that hands back the given flag without change.
 */
package com.privatra.privatra.screens

suspend fun isSelected(selected: Boolean): Boolean {
    return selected
}
