/*
 * Renders one reading row of the lazy list as a callable object. It picks the point from rows by
 * index and passes the crack and incl flags as read at composition.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Ref
import ru.tortatix.krona.data.ChartData
import ru.tortatix.krona.data.ChartPoint

internal class SensorScreenReadingItem(
    private val rows: List<ChartPoint>,
    private val chartData: ChartData,
    private val showCrack: Ref.BooleanRef,
    private val showIncl: Ref.BooleanRef,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within rows' bounds, or the lookup throws.
        ReadingRow(rows[index], chartData, showCrack.element, showIncl.element)
    }
}
