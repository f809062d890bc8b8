/*
 * Renders the Y-tilt card by giving TiltCard the data, the visible points, the current Y critical
 * bounds and a callback that passes new bounds to save under the "tilt-critical-y" key.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.tortatix.krona.data.ChartData
import ru.tortatix.krona.data.ChartPoint

class TiltYItem(
    private val data: ChartData,
    private val visible: List<ChartPoint>,
    private val scope: CoroutineScope,
    private val deviceId: String,
    private val context: Context,
    private val onLogout: () -> Unit,
    private val chart: MutableState<ChartData?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The callback is rebuilt only when scope, deviceId, context or onLogout changes. critBody
        // turns the chosen low and high bounds into the body that save sends.
        TiltCard("Наклон Y (°)", "tilt_y", data, visible, data.tiltYCritLow, data.tiltYCritHigh, remember(scope, deviceId, context, onLogout) {
            { low, high -> save(scope, deviceId, context, onLogout, chart, "tilt-critical-y", critBody(low, high)) }
        })
    }
}
