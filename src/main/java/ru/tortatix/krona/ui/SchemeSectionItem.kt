/*
 * Draws the scheme card of a lazy list item: tabs when there are several schemes, a hint, the
 * active scheme with its placed sensors, and the sensors not placed anywhere. All shared state
 * lives in MutableState holders. Tapping a sensor on the scheme or in the unplaced list arms or
 * disarms it through armedSensor. Tapping a point while a sensor is armed hands its id, the active
 * scheme's id and the coordinates to placeSensor. activeScheme is fixed at construction, so
 * writing activeSchemeId from a tab does not change what this instance draws.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.tortatix.krona.data.Scheme
import ru.tortatix.krona.data.Sensor

/**
 * activeScheme is read-only here. The MutableState holders are read during composition and written
 * by the tap callbacks.
 */
internal class SchemeSectionItem(
    private val activeScheme: Scheme,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onLogout: () -> Unit,
    private val schemes: MutableState<List<Scheme>>,
    private val activeSchemeId: MutableState<Int?>,
    private val armedSensor: MutableState<String?>,
    private val sensors: MutableState<List<Sensor>>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard("Схема объекта") {
            // Tabs are shown only when there is more than one scheme
            if (schemes.value.size > 1) {
                // indexOf matches by equality. If activeScheme is not in the list, it returns -1
                // and the row falls back to tab 0.
                val activeIndex = schemes.value.indexOf(activeScheme)
                ScrollableTabRow(
                    selectedTabIndex = if (activeIndex >= 0) activeIndex else 0,
                    containerColor = Color.White,
                    edgePadding = 0.dp,
                ) {
                    for (scheme in schemes.value) {
                        Tab(
                            selected = scheme.id == activeScheme.id,
                            onClick = { activeSchemeId.value = scheme.id },
                            text = {
                                Text(
                                    scheme.name,
                                    color = if (activeSchemeId.value == scheme.id) KronaColors.green else KronaColors.dark,
                                )
                            },
                        )
                    }
                }
            }
            // The text depends on whether a sensor is armed. It recomposes whenever armedSensor
            // changes.
            Hint(
                if (armedSensor.value != null)
                    "Коснитесь схемы, чтобы поставить датчик " + armedSensor.value + " (можно переключить вкладку). Повторное касание точки — отмена."
                else
                    "Чтобы переместить датчик — коснитесь его точки на схеме, затем нужного места.",
            )
            // A sensor needs this scheme's id and both coordinates to be drawn. One with a
            // schemeId but a null schemeX appears neither here nor in the unplaced list.
            val placedSensors = sensors.value.filter { sensor ->
                sensor.schemeId != null && sensor.schemeId == activeScheme.id && sensor.schemeX != null && sensor.schemeY != null
            }
            // Remembered without keys, and it reads armedSensor.value at call time. With "A"
            // armed, tapping "B" arms "B", and tapping "A" again leaves nothing armed.
            val onSensorClick = remember {
                // Tapping the armed sensor again disarms it
                { id: String ->
                    armedSensor.value = if (armedSensor.value == id) null else id
                }
            }
            // The keys rebuild the lambda when activeScheme changes, so placement always targets
            // the scheme currently shown.
            val onPlace = remember(scope, context, onLogout, activeScheme) {
                // Places the armed sensor at the tapped point of the active scheme
                { x: Double, y: Double ->
                    val sensorId = armedSensor.value
                    // Taps on the scheme are ignored while no sensor is armed.
                    if (sensorId != null) {
                        placeSensor(
                            scope,
                            armedSensor,
                            context,
                            onLogout,
                            sensors,
                            sensorId,
                            activeScheme.id,
                            x,
                            y
                        )
                    }
                }
            }
            SchemeView(
                activeScheme,
                placedSensors,
                armedSensor.value,
                onSensorClick,
                onPlace,
            )
            // Only a null schemeId counts as unplaced, whatever the coordinates. Such sensors are
            // listed on every scheme tab.
            val unplacedSensors = sensors.value.filter { sensor ->
                sensor.schemeId == null
            }
            // Uses the same toggle as onSensorClick. A sensor armed from this list can then be
            // placed through onPlace.
            val onUnplacedClick = remember {
                // Tapping the armed sensor again disarms it
                { id: String ->
                    armedSensor.value = if (armedSensor.value == id) null else id
                }
            }
            UnplacedSensors(
                unplacedSensors,
                armedSensor.value,
                onUnplacedClick,
            )
        }
    }
}
