/*
 * Renders one lazy-list card that shows the chart's current critical low and high bounds and, when
 * new ones are submitted, passes them to save with the coroutine scope, device id, context, logout
 * callback and the shared chart state.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.tortatix.krona.data.ChartData

@Composable
internal fun LazyItemScope.CriticalItem(
    chart: ChartData,
    scope: CoroutineScope,
    deviceId: String,
    context: Context,
    onLogout: () -> Unit,
    chartDelegate: MutableState<ChartData?>
) {
    // CriticalCard gets the current bounds as starting values, and critBody packs the submitted
    // pair into the body handed to save.
    CriticalCard(
        "Критическое значение (низ / верх)",
        chart.criticalLow,
        chart.criticalHigh,
        "Границы применяются к реальному (пересчитанному) значению. При достижении любой из них строка таблицы подсвечивается красным и появляется ALARM."
    ) { low, high ->
        // Stores both bounds under the "critical" setting of this device
        save(scope, deviceId, context, onLogout, chartDelegate, "critical", critBody(low, high))
    }
}
