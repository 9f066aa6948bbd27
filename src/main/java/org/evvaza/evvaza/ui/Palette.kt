package org.evvaza.evvaza.ui

import androidx.compose.ui.graphics.Color

/** The dark palette. */
val DarkColors = DissColors(
    isDark = true,
    background = Color(0xFF0A0A0F),
    overlay = Color(0xFA000000),
    surface = Color(0xFF171721),
    surfaceAlt = Color(0xFF0F0F16),
    console = Color(0xFF07070A),
    border = Color(0xFF1A1A24),
    neutral = Color.DarkGray,
    text = Color.White,
    textStrong = Color(0xFFEEEEEE),
    textSecondary = Color.Gray,
    textSubtle = Color(0xFF8A8A9E),
    textMuted = Color(0xFF44445A),
    green = Color(0xFF39FF14),
    cyan = Color(0xFF00E5FF),
    red = Color(0xFFFF2D55),
    danger = Color(0xFFFC1037),
    orange = Color(0xFFFFA500),
    amber = Color(0xFFFFB000),
    slate = Color(0xFF7A7A9A),
)

/** The light palette. */
val LightColors = DissColors(
    isDark = false,
    background = Color(0xFFF6F7FB),
    overlay = Color(0xFAF6F7FB),
    surface = Color(0xFFFFFFFF),
    surfaceAlt = Color(0xFFECEEF4),
    console = Color(0xFFFFFFFF),
    border = Color(0xFFD5D8E0),
    neutral = Color(0xFF6B6B78),
    text = Color(0xFF15151C),
    textStrong = Color(0xFF2A2A33),
    textSecondary = Color(0xFF5A5A6A),
    textSubtle = Color(0xFF6A6A80),
    textMuted = Color(0xFF6A6A82),
    green = Color(0xFF187009),
    cyan = Color(0xFF006878),
    red = Color(0xFFD0103F),
    danger = Color(0xFFC2002B),
    orange = Color(0xFF9E5200),
    amber = Color(0xFF875800),
    slate = Color(0xFF5E5E78),
)
