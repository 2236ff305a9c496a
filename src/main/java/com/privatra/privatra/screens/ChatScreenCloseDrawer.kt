/*
 * Both suspend helpers close the given drawer, so each must be called from a coroutine.
 */
package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

internal suspend fun ChatScreenCloseDrawer(drawerState: DrawerState) {
    drawerState.close()
}

internal suspend fun chatScreenCloseDrawer(drawerState: DrawerState) {
    drawerState.close()
}
