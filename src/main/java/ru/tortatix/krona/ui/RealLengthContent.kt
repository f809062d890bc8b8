/*
 * Describes the chart's real crack length inside a column: a muted placeholder when none is set,
 * otherwise a sentence tying it to the baseline and the direction of motion, then a fixed hint.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.tortatix.krona.data.ChartData

@Composable
internal fun ColumnScope.RealLengthContent(chart: ChartData) {
    val realLength = chart.realLength
    // A null realLength shows only the placeholder and the hint, with no baseline sentence.
    if (realLength == null) {
        Text(
            text = "Не задана",
            color = KronaColors.muted
        )
    } else {
        // invert picks the wording: true says the gap moves opposite to the piston, false says it
        // moves with it.
        val direction =
            if (chart.invert) "дальше движется противоположно поршню (поршень к 0 — щель растёт, поршень к максимуму — щель уменьшается)" else "дальше движется вместе с поршнем"
        Text(
            text = "Точка отсчёта — «Начальное значение» (${inputValue(chart.baseline)}). Пока поршень на нём — реальная длина = ${inputValue(realLength)}; $direction.",
            color = KronaColors.dark
        )
    }
    Hint("Показания пересчитываются как real length + отклонение от начального значения датчика. Задаёт администратор.")
}
