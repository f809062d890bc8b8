/*
 * Renders the period card of the sensor screen's lazy list as a callable object. It takes the
 * shown period start from chartData and sends both actions through saveView, together with the
 * current incl and crack flags from the shared Ref.BooleanRef holders. Apply passes the chosen
 * start, and reset passes null.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import ru.tortatix.krona.data.ChartData

internal class SensorScreenPeriodItem(
    private val chartData: ChartData,
    private val showIncl: Ref.BooleanRef,
    private val showCrack: Ref.BooleanRef,
    private val chartState: MutableState<ChartData?>,
    private val scope: CoroutineScope,
    private val deviceId: String,
    private val context: Context,
    private val onLogout: () -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Both callbacks read .element when they fire, not when the card is built, so a flag
        // changed in the shared refs after composition is still sent.
        PeriodCard(
            periodStart = chartData.viewPeriodStart,
            onApply = { s ->
                saveView(chartState, scope, deviceId, context, onLogout, showIncl.element, showCrack.element, s)
            },
            onReset = {
                saveView(chartState, scope, deviceId, context, onLogout, showIncl.element, showCrack.element, null)
            },
        )
    }
}
