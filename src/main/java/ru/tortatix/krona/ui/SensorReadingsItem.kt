package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.tortatix.krona.data.Sensor

/**
 * Renders the readings section of a lazy list item. It reads only the sensors state, so the
 * section recomposes when that list changes.
 */
internal class SensorReadingsItem(private val sensors: MutableState<List<Sensor>>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The value 16 under mask 17 means the item scope is unchanged and no forced recompose is
        // pending, so the whole card can be skipped.
        if ((changed and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1920534202,
                    changed,
                    -1,
                    "ru.tortatix.krona.ui.LocationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LocationScreen.kt:279)"
                )
            }
            SectionCard(
                "Показания датчиков",
                null,
                rememberComposableLambda(
                    -1995025106,
                    true,
                    object : Function3<ColumnScope, Composer, Int, Unit> {
                        override fun invoke(
                            sectionScope: ColumnScope,
                            composer: Composer,
                            changed: Int
                        ) {
                            if ((changed and 17) != 16 || !composer.skipping) {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        -1995025106,
                                        changed,
                                        -1,
                                        "ru.tortatix.krona.ui.LocationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LocationScreen.kt:280)"
                                    )
                                }
                                // The flag 6 tells Hint that its string argument is a static
                                // literal that never changes.
                                Hint(
                                    "Значения — сырые показания поршня датчика. Пересчёт по real length — на странице датчика («Графики»).",
                                    composer,
                                    6
                                )
                                // When the list is empty, a placeholder is shown. When it is not
                                // empty, this block adds nothing after the hint.
                                if (sensors.value
                                        .isEmpty()
                                ) {
                                    // The flag 390 marks the literal text and the constant colour
                                    // as static for Text.
                                    Text(
                                        "Датчиков пока нет",
                                        null,
                                        KronaColors.Muted,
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
                                        390,
                                        0,
                                        131066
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
