package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes opening, so it needs a coroutine.
 */
internal suspend fun chatScreenOpenDrawer(drawerState: DrawerState) {
    drawerState.open()
}
