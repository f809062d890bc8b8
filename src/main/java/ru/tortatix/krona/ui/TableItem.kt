/*
 * Renders the table card: a hint built from data, one ReadingRow shaped by the showCrack and
 * showIncl flags, and a notice when no points are visible.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Ref
import ru.tortatix.krona.data.ChartData
import ru.tortatix.krona.data.ChartPoint

class TableItem(
    private val data: ChartData,
    private val showCrack: Ref.BooleanRef,
    private val showIncl: Ref.BooleanRef,
    private val visible: List<ChartPoint>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard("Таблица показаний", null) {
            Hint(tableHint(data))
            // The Ref flags are plain refs, not Compose state, so changing them alone does not
            // redraw this row.
            ReadingRow(null, data, showCrack.element, showIncl.element)
            if (visible.isEmpty()) Text("Нет данных за выбранный период", color = KronaColors.muted)
        }
    }
}
