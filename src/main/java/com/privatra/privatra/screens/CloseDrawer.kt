/*
 * Public suspend helper that closes the drawer from any coroutine.
 */
package com.privatra.privatra.screens

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
