package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes closing; call it from a coroutine.
 */
internal suspend fun chatScreenCloseDrawer(drawerState: DrawerState) {
    drawerState.close()
}
