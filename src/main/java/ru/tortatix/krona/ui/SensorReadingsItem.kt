/*
 * Renders the sensor readings card of a lazy list item. It shows a fixed hint about raw piston
 * values, plus a placeholder line when the shared sensors list is empty.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.tortatix.krona.data.Sensor

internal class SensorReadingsItem(private val sensors: MutableState<List<Sensor>>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard("Показания датчиков") {
            Hint(
                "Значения — сырые показания поршня датчика. Пересчёт по real length — на странице датчика («Графики»).",
            )
            // Reading sensors.value here recomposes the card when the list changes. With at least
            // one sensor, only the hint is shown.
            if (sensors.value
                    .isEmpty()
            ) {
                Text(
                    "Датчиков пока нет",
                    color = KronaColors.muted,
                )
            }
        }
    }
}
