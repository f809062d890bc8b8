/*
 * Shows the inclinometer's X and Y baseline as one bold line, or a not-set label, above a fixed
 * hint.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.tortatix.krona.data.ChartData

@Composable
internal fun ColumnScope.TiltBaselineContent(chart: ChartData) {
    val tiltXBaseline = chart.tiltXBaseline
    val tiltYBaseline = chart.tiltYBaseline
    // The label appears only when both values are null; if just one is set, for example X 1.5 with
    // Y null, both still go through fmtNum.
    val noneSet: Boolean = tiltXBaseline == null && tiltYBaseline == null
    val baselineText: String =
        if (noneSet) "Не задано" else "(X: " + fmtNum(tiltXBaseline) + ", Y: " + fmtNum(
            tiltYBaseline
        ) + ")"
    Text(
        text = baselineText,
        color = KronaColors.dark,
        fontWeight = FontWeight.SemiBold
    )
    Hint("Точка отсчёта для линий «X нач» и «Y нач» на графиках наклона. Задаёт администратор.")
}
