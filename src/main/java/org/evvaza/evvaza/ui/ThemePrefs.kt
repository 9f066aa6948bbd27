/*
 * Stores the theme mode's enum name in a private SharedPreferences file, so load reads back what
 * save last wrote.
 */
package org.evvaza.evvaza.ui

import android.content.Context

/** Persists the chosen [ThemeMode] across launches. */
object ThemePrefs {
    private const val FILE = "evvaza_prefs"
    private const val KEY = "theme_mode"

    fun load(ctx: Context): ThemeMode {
        val name = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)
        // runCatching absorbs valueOf's exception for an unknown stored name, so that case and a
        // missing key both give SYSTEM.
        return name?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM
    }

    fun save(ctx: Context, mode: ThemeMode) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY, mode.name).apply()
    }
}
