/*
 * Renders the chart card of a lazy list: a header row, then MainChart drawn from data and the
 * visible points. Two constructor values are MutableState shared with the caller: showColorKey is
 * written here, and global is read for thresholds.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.tortatix.krona.data.ChartData
import ru.tortatix.krona.data.ChartPoint
import ru.tortatix.krona.data.Thresholds

class ChartSectionItem(
    private val data: ChartData,
    private val visible: List<ChartPoint>,
    private val showColorKey: MutableState<Boolean>,
    private val global: MutableState<Thresholds?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard("График показаний (буфер 100 дней)", null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When invert is set, the label takes the free width through weight(1f); otherwise
                // the Spacer below does, so the button stays at the right edge either way.
                if (data.invert) {
                    Text(
                        "Инверсия включена",
                        color = KronaColors.blue,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // Only sets the flag to true; nothing here sets it back to false.
                OutlinedButton(onClick = { showColorKey.value = true }) {
                    Icon(Icons.Outlined.Error, contentDescription = null, tint = KronaColors.blue)
                    Spacer(Modifier.padding(horizontal = 3.dp))
                    Text("Цвета слоёв")
                }
            }
            // While global.value is null, a default Thresholds() is passed instead.
            MainChart(data, visible, global.value ?: Thresholds())
        }
    }
}
