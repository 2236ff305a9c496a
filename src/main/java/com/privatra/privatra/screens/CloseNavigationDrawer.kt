/*
 * Module-visible suspend helper that suspends until the drawer has closed.
 */
package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeNavigationDrawer(drawerState: DrawerState) {
    drawerState.close()
}
