/*
 * Wraps RealLengthContent in a titled section card so the real length explanation appears as one
 * lazy-list item.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.tortatix.krona.data.ChartData

@Composable
internal fun LazyItemScope.RealLengthItem(chart: ChartData) {
    SectionCard("Реальная начальная длина трещины (real length)") {
        RealLengthContent(chart)
    }
}
