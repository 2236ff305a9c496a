/*
 * File-private suspend helper that suspends until the drawer has closed.
 */
package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

private suspend fun closeChatScreenDrawer(drawerState: DrawerState) {
    drawerState.close()
}
