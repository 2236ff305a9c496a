/*
 * Suspending operator that returns the logical negation of its Boolean argument.
 */
package com.privatra.privatra.viewmodels

internal class InvertFlag {
    suspend operator fun invoke(value: Boolean): Boolean {
        return !value
    }
}
