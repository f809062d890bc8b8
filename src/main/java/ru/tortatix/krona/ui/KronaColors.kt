package ru.tortatix.krona.ui

import androidx.compose.ui.graphics.Color

/**
 * Shared ARGB palette; the leading FF byte means fully opaque.
 */
object KronaColors {
    val Dark = Color(0xFF2C3E50)
    val Blue = Color(0xFF3498DB)
    val Red = Color(0xFFE74C3C)
    val RedDark = Color(0xFFC0392B)
    val AlarmBg = Color(0xFFFDECEA)
    val Green = Color(0xFF27AE60)
    val Muted = Color(0xFF7F8C8D)
    val Bg = Color(0xFFF4F6F8)
    val Light = Color(0xFFE0E6ED)
    val TiltX = Color(0xFFE67E22)
    val TiltY = Color(0xFF16A085)
    /**
     * Same gray as Muted, with alpha 0xB3 (179 of 255, about 70%) so the baseline reads lighter.
     */
    val BaselineLine = Color(0xB37F8C8D)
}
