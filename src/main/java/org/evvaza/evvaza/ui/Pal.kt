package org.evvaza.evvaza.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The palette every screen reads; Compose state, so a theme change redraws them. */
object Pal {
    var c by mutableStateOf(DarkColors)
}
