package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.tortatix.krona.data.Scheme
import ru.tortatix.krona.data.Sensor

/**
 * Renders the scheme section of a lazy list item. Each constructor argument is held as a field for
 * the life of the item, so the lambdas remembered below keep the values this instance was built
 * with.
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
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Bits 17 mask the change state of the item scope together with the force-recompose bit.
        // The value 16 means nothing changed, and only then may the body be skipped, provided the
        // composer also allows skipping.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    235632034,
                    changed,
                    -1,
                    "ru.tortatix.krona.ui.LocationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LocationScreen.kt:243)"
                )
            }
            // The title and content lambda are static, so the flag 390 marks them as stable and
            // unchanged to the card. The value 2 marks the second parameter, passed as null, as
            // defaulted.
            SectionCard(
                "Схема объекта",
                null,
                rememberComposableLambda(
                    -1139512950,
                    true,
                    object : Function3<ColumnScope, Composer, Int, Unit> {
                        override fun invoke(
                            sectionScope: ColumnScope,
                            composer: Composer,
                            changed: Int
                        ) {
                            // This uses the same skip test as the outer item, applied to the
                            // column scope of the card content.
                            if ((changed and 17) != 16 || !composer.skipping) {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        -1139512950,
                                        changed,
                                        -1,
                                        "ru.tortatix.krona.ui.LocationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LocationScreen.kt:244)"
                                    )
                                }
                                // The replace group wraps the optional tab row. Without it,
                                // composing the row or leaving it out between recompositions would
                                // shift the slot positions of every call after it.
                                composer.startReplaceGroup(-215968939)
                                // Tabs are shown only when there is more than one scheme
                                if (schemes.value.size > 1) {
                                    // indexOf uses list equality, so a scheme that is absent or
                                    // replaced by a copy gives -1. That value is clamped to 0
                                    // because the tab row cannot take a negative selected index.
                                    val schemesIndexOf = schemes.value.indexOf(activeScheme)
                                    val selectedTabIndexCoerceAtLeast =
                                        if (schemesIndexOf >= 0) schemesIndexOf else 0
                                    ScrollableTabRow(
                                        selectedTabIndexCoerceAtLeast,
                                        null,
                                        Color.White,
                                        Color(0L),
                                        0.dp,
                                        null,
                                        null,
                                        rememberComposableLambda(
                                            -879981435,
                                            true,
                                            object : Function2<Composer, Int, Unit> {
                                                override fun invoke(
                                                    composer: Composer,
                                                    changed: Int
                                                ) {
                                                    // Bits 3 hold this lambda's own change and force
                                                    // flags. The value 2 means unchanged, so skipping is
                                                    // allowed.
                                                    if ((changed and 3) != 2 || !composer.skipping) {
                                                        if (isTraceInProgress()) {
                                                            traceEventStart(
                                                                -879981435,
                                                                changed,
                                                                -1,
                                                                "ru.tortatix.krona.ui.LocationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LocationScreen.kt:250)"
                                                            )
                                                        }
                                                        for (scheme in schemes.value) {
                                                            // Selection is decided by comparing ids, not by the
                                                            // index computed above. Tapping a tab only writes
                                                            // activeSchemeId and never changes activeScheme
                                                            // itself.
                                                            Tab(
                                                                scheme.id == activeScheme.id,
                                                                { activeSchemeId.value = scheme.id },
                                                                null,
                                                                false,
                                                                rememberComposableLambda(
                                                                    -2026067852,
                                                                    true,
                                                                    object :
                                                                        Function2<Composer, Int, Unit> {
                                                                        override fun invoke(
                                                                            composer: Composer,
                                                                            changed: Int
                                                                        ) {
                                                                            if ((changed and 3) != 2 || !composer.skipping) {
                                                                                if (isTraceInProgress()) {
                                                                                    traceEventStart(
                                                                                        -2026067852,
                                                                                        changed,
                                                                                        -1,
                                                                                        "ru.tortatix.krona.ui.LocationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LocationScreen.kt:254)"
                                                                                    )
                                                                                }
                                                                                // The colour comes from activeSchemeId, while the
                                                                                // selected state comes from activeScheme.id. The two
                                                                                // can differ until the parent supplies the newly
                                                                                // chosen scheme.
                                                                                Text(
                                                                                    scheme.name,
                                                                                    null,
                                                                                    if (activeSchemeId.value == scheme.id) KronaColors.Forest else KronaColors.Ink,
                                                                                    0L,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    0L,
                                                                                    null,
                                                                                    null,
                                                                                    0L,
                                                                                    0,
                                                                                    false,
                                                                                    0,
                                                                                    0,
                                                                                    null,
                                                                                    null,
                                                                                    composer,
                                                                                    0,
                                                                                    0,
                                                                                    131066
                                                                                )
                                                                                if (isTraceInProgress()) {
                                                                                    traceEventEnd()
                                                                                }
                                                                            } else {
                                                                                composer.skipToGroupEnd()
                                                                            }
                                                                        }
                                                                    },
                                                                    composer,
                                                                    54
                                                                ),
                                                                null,
                                                                Color(0L),
                                                                Color(0L),
                                                                null,
                                                                composer,
                                                                24576,
                                                                492
                                                            )
                                                        }
                                                        if (isTraceInProgress()) {
                                                            traceEventEnd()
                                                        }
                                                    } else {
                                                        composer.skipToGroupEnd()
                                                    }
                                                }
                                            },
                                            composer,
                                            54
                                        ),
                                        composer,
                                        12607872,
                                        106
                                    )
                                }
                                composer.endReplaceGroup()
                                // The hint text switches on whether a sensor is armed. A sensor id
                                // of null means placement mode is off.
                                Hint(
                                    if (armedSensor.value != null)
                                        "Коснитесь схемы, чтобы поставить датчик " + armedSensor.value + " (можно переключить вкладку). Повторное касание точки — отмена."
                                    else
                                        "Чтобы переместить датчик — коснитесь его точки на схеме, затем нужного места.",
                                    composer,
                                    0
                                )
                                // Only sensors on the active scheme that have both coordinates are
                                // drawn. A sensor with a schemeId but a missing X or Y appears
                                // neither here nor in the unplaced list.
                                val placedSensors = sensors.value.filter { sensor ->
                                    sensor.schemeId != null && sensor.schemeId == activeScheme.id && sensor.schemeX != null && sensor.schemeY != null
                                }
                                val armedForScheme = armedSensor.value
                                composer.startReplaceGroup(-215926787)
                                // This handler is remembered once with no keys. That works because
                                // it reads only armedSensor, which is a stable state holder.
                                var onSensorClick = composer.rememberedValue()
                                if (onSensorClick == Composer.Empty) {
                                    // Tapping the armed sensor again disarms it
                                    onSensorClick = { id: String ->
                                        armedSensor.value = if (armedSensor.value == id) null else id
                                    }
                                    composer.updateRememberedValue(onSensorClick)
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(-215923735)
                                // All four keys are checked with a non-short-circuit or, so every
                                // changed call runs and records its slot. Using || would skip some
                                // of those calls and leave stale slots.
                                val invalid = composer.changedInstance(scope) or composer.changedInstance(context) or
                                    composer.changed(onLogout) or composer.changed(activeScheme)
                                var onPlace = composer.rememberedValue()
                                // The handler is rebuilt whenever scope, context, onLogout or
                                // activeScheme changes. Otherwise a tap would place the sensor on
                                // an old scheme or through an old scope.
                                if (invalid || onPlace == Composer.Empty) {
                                    // Places the armed sensor at the tapped point of the active scheme
                                    onPlace = { x: Double, y: Double ->
                                        val sensorId = armedSensor.value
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
                                    composer.updateRememberedValue(onPlace)
                                }
                                composer.endReplaceGroup()
                                SchemeView(
                                    activeScheme,
                                    placedSensors,
                                    armedForScheme,
                                    onSensorClick as (String) -> Unit,
                                    onPlace as (Double, Double) -> Unit,
                                    composer,
                                    3072
                                )
                                // Unplaced means the sensor has no scheme at all. Sensors attached
                                // to other schemes are excluded, as are those on this scheme that
                                // lack coordinates.
                                val unplacedSensors = sensors.value.filter { sensor ->
                                    sensor.schemeId == null
                                }
                                val armedForList = armedSensor.value
                                composer.startReplaceGroup(-215914595)
                                // This handler behaves the same as the map handler. A second tap
                                // on the armed sensor disarms it, and a tap on another sensor
                                // rearms to that one.
                                var onUnplacedClick = composer.rememberedValue()
                                if (onUnplacedClick == Composer.Empty) {
                                    // Tapping the armed sensor again disarms it
                                    onUnplacedClick = { id: String ->
                                        armedSensor.value = if (armedSensor.value == id) null else id
                                    }
                                    composer.updateRememberedValue(onUnplacedClick)
                                }
                                composer.endReplaceGroup()
                                UnplacedSensors(
                                    unplacedSensors,
                                    armedForList,
                                    onUnplacedClick as (String) -> Unit,
                                    composer,
                                    384
                                )
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            } else {
                                composer.skipToGroupEnd()
                            }
                        }
                    },
                    composer,
                    54
                ),
                composer,
                390,
                2
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
