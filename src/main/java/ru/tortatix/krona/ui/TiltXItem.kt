/*
 * Renders the X-tilt card by giving TiltCard the data, the visible points, the current X critical
 * bounds and a callback that passes new bounds to save under the "tilt-critical-x" key.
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

class TiltXItem(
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
        // The lambda is remembered on scope, deviceId, context and onLogout, so TiltCard gets the
        // same instance across recompositions until one of those changes. chart is captured but is
        // not a key.
        TiltCard("Наклон X (°)", "tilt_x", data, visible, data.tiltXCritLow, data.tiltXCritHigh, remember(scope, deviceId, context, onLogout) {
            { low, high -> save(scope, deviceId, context, onLogout, chart, "tilt-critical-x", critBody(low, high)) }
        })
    }
}
