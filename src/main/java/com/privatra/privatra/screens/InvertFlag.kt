/*
 * Suspending helper that returns the logical negation of the given flag.
 */
package com.privatra.privatra.screens

internal suspend fun invertFlag(value: Boolean): Boolean {
    return !value
}
