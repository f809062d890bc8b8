package ru.tortatix.krona.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.ChartData
import ru.tortatix.krona.data.Thresholds

// Fetches the colour thresholds and the chart in parallel, then stores each result.
internal suspend fun CoroutineScope.loadSensor(
    deviceId: String,
    global: MutableState<Thresholds?>,
    chart: MutableState<ChartData?>
) {
    // Both requests start before either await, so the chart fetch runs while the thresholds load.
    // If either throws, the other is cancelled and neither state is set after the failure.
    val colorKey = async { Api.colorKey() }
    val c = async { Api.chart(deviceId) }
    global.value = colorKey.await()
    chart.value = c.await()
}
