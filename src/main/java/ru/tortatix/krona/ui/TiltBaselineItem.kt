/*
 * Wraps TiltBaselineContent in a titled section card so the inclinometer baseline appears as one
 * lazy-list item.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.tortatix.krona.data.ChartData

@Composable
internal fun LazyItemScope.TiltBaselineItem(chart: ChartData) {
    SectionCard("Начальное значение инклинометра (X, Y)") {
        TiltBaselineContent(chart)
    }
}
