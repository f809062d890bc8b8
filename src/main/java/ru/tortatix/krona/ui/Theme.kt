/*
 * Wraps content in a Material 3 theme whose light colour scheme takes its brand colours from
 * KronaColors.
 */
package ru.tortatix.krona.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as tertiary, keep the lightColorScheme defaults.
 */
@Composable
fun KronaTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = KronaColors.blue,
        onPrimary = Color.White,
        secondary = KronaColors.dark,
        background = KronaColors.bg,
        surface = Color.White,
        error = KronaColors.red
    ),
    content = content
)
