/*
 * Public suspend helper that waits for the drawer to close.
 */
package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

suspend fun closeDrawerFromChatScreen(drawerState: DrawerState) {
    drawerState.close()
}
