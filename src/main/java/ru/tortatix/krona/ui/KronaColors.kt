package ru.tortatix.krona.ui

import androidx.compose.ui.graphics.Color

/**
 * Shared ARGB palette; the leading FF byte means fully opaque.
 */
object KronaColors {
    val dark = Color(0xFF2C3E50)
    val blue = Color(0xFF3498DB)
    val red = Color(0xFFE74C3C)
    val redDark = Color(0xFFC0392B)
    val alarmBg = Color(0xFFFDECEA)
    val green = Color(0xFF27AE60)
    val muted = Color(0xFF7F8C8D)
    val bg = Color(0xFFF4F6F8)
    val light = Color(0xFFE0E6ED)
    val tiltX = Color(0xFFE67E22)
    val tiltY = Color(0xFF16A085)
    /**
     * Same gray as muted, with alpha 0xB3 (179 of 255, about 70%) so the baseline reads lighter.
     */
    val baselineLine = Color(0xB37F8C8D)
}
