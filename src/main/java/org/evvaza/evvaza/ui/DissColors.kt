package org.evvaza.evvaza.ui

import androidx.compose.ui.graphics.Color

/**
 * The full color palette for one theme.
 */
data class DissColors(
    val isDark: Boolean,

    // Surfaces.
    val background: Color,
    val overlay: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val console: Color,
    val border: Color,
    val neutral: Color,

    // Content.
    val text: Color,
    val textStrong: Color,
    val textSecondary: Color,
    val textSubtle: Color,
    val textMuted: Color,

    // Status / accents.
    val green: Color,
    val cyan: Color,
    val red: Color,
    val danger: Color,
    val orange: Color,
    val amber: Color,
    val slate: Color,
)
