/*
 * Shows a small text label for a sensor that has no position yet: its device id plus a hint that
 * changes with the armed state.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.tortatix.krona.data.Sensor

@Composable
private fun RowScope.UnplacedSensorLabel(isArmed: Boolean, sensor: Sensor) {
    Text(
        text = "${sensor.deviceId}${if (isArmed) ": коснитесь схемы" else " · Отметить"}",
        fontSize = 12.sp
    )
}
