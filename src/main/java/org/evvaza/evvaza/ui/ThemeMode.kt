package org.evvaza.evvaza.ui

/** The theme choice: follow the system, or force light or dark. */
enum class ThemeMode(val label: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark");

    /**
     * Cycles SYSTEM, LIGHT, DARK, then wraps back to SYSTEM.
     */
    fun next(): ThemeMode = entries[(ordinal + 1) % entries.size]
}
