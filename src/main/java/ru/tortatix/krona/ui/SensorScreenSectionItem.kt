/*
 * Renders a settings card with two checkboxes that choose which series are displayed, the
 * inclinometer and the crack gauge. Each change calls saveView with the new value for its own flag
 * and the unchanged value of the other flag. It also passes the current period start from
 * chartData, so the chosen period is kept. A change that would turn both flags off is refused with
 * a toast, and nothing is saved. The boxes show the shared Ref.BooleanRef values as read at
 * composition.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import ru.tortatix.krona.data.ChartData

internal class SensorScreenSectionItem(
    private val showIncl: Ref.BooleanRef,
    private val showCrack: Ref.BooleanRef,
    private val context: Context,
    private val chartData: ChartData,
    private val chartState: MutableState<ChartData?>,
    private val scope: CoroutineScope,
    private val deviceId: String,
    private val onLogout: () -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard(title = "Отображение данных") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(
                    checked = showIncl.element,
                    onCheckedChange = { v ->
                        if (!v && !showCrack.element) {
                            toast(context, "Нужно оставить включённым хотя бы один вариант отображения")
                            return@Checkbox
                        }
                        saveView(chartState, scope, deviceId, context, onLogout, v, showCrack.element, chartData.viewPeriodStart)
                    },
                )
                Text("Инклинометр (наклон X, Y)")
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(
                    checked = showCrack.element,
                    onCheckedChange = { v ->
                        if (!v && !showIncl.element) {
                            toast(context, "Нужно оставить включённым хотя бы один вариант отображения")
                            return@Checkbox
                        }
                        saveView(chartState, scope, deviceId, context, onLogout, showIncl.element, v, chartData.viewPeriodStart)
                    },
                )
                Text("Трещиномер (поршень, real length)")
            }
            // The hint tells the user that the setting is kept on the server and shared by every
            // account with access to this sensor.
            Hint("Настройка сохраняется на сервере и общая для всех аккаунтов с доступом к этому датчику (и на сайте).")
        }
    }
}
