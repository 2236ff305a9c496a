package com.privatra.privatra

import androidx.activity.ComponentActivity

/**
 * Empty activity for tests that compose one screen with its real view model.
 */
class HostActivity : ComponentActivity()
