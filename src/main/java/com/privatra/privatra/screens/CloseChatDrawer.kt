/*
 * File-private suspend helper that waits until the drawer has closed.
 */
package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

private suspend fun closeChatDrawer(drawerState: DrawerState) {
    drawerState.close()
}
