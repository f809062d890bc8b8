/*
 * Bundles one plotted line's label, long x and double y arrays, color, and optional dashed or
 * dotted styling.
 */
package ru.tortatix.krona.ui

import androidx.compose.ui.graphics.Color

class ChartSeries(
    val label: String,
    val xs: LongArray,
    val ys: DoubleArray,
    val color: Color,
    val dashed: Boolean = false,
    val showDots: Boolean = true
)
