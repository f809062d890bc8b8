/*
 * Polls the server every ten seconds for gap records, keeps only the newest record per device and
 * lists them as cards with three formatted values each. Two pieces of state drive the screen: the
 * row list and an error text. The spinner shows only while both are still null. A 401 stops
 * polling and hands off to handleError with onLogout, while other failures keep the last rows and
 * add an error line above them.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.io.IOException
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.ApiException
import ru.tortatix.krona.data.GapRow

// Одна цифра после запятой, с десятичной запятой; прочерк, если значения нет.
private fun fmtGap(v: Double?) = if (v == null) "—" else fmtNum(v, 1).replace('.', ',')

@Composable
fun ModemScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    // Stays null until the first successful load and is never reset afterwards, so a later failure
    // leaves the previous list visible.
    var rows by remember { mutableStateOf<List<GapRow>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves, which also interrupts the delay.
    LaunchedEffect(Unit) {
        while (true) {
            // Example: ids 7 and 9 for device A and id 8 for device B give [A#9, B#8]. groupBy
            // never yields an empty group, so maxBy always has an element.
            try {
                // Последняя запись на каждое устройство, новые сверху.
                rows = Api.gap(500)
                    .groupBy { it.deviceId }
                    .map { (_, v) -> v.maxBy { it.id } }
                    .sortedByDescending { it.id }
                // A successful load clears the earlier error, so the red line disappears on the
                // next frame.
                err = null
            } catch (e: ApiException) {
                // Returning ends polling for good. Any other API code only shows its message and
                // retries after the delay.
                if (e.code == 401) { handleError(ctx, e, onLogout); return@LaunchedEffect }
                err = e.message
            } catch (e: Exception) {
                // If the message is null, err stays null and no error line is drawn.
                err = if (e is IOException) "Нет связи с сервером" else e.message
            }
            // The wait follows every attempt, so the real interval is ten seconds plus the request
            // time.
            delay(10_000)
        }
    }
    val r = rows
    Scaffold(
        topBar = { KronaTopBar("Модем — щелемеры", onBack, onLogout) },
        containerColor = KronaColors.bg
    ) { pad ->
        if (r == null && err == null) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            LazyColumn(Modifier.padding(pad).fillMaxSize()) {
                item {
                    Text("Обновление каждые 10 сек", color = Color.Gray,
                        fontSize = 12.sp, modifier = Modifier.padding(16.dp))
                    err?.let { Text("Ошибка: $it", color = Color.Red, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
                }
                // deviceId is unique after grouping, so each card keeps its identity when the
                // order changes between polls. An error before the first load gives an empty list
                // here.
                items(r ?: emptyList(), key = { it.deviceId }) { g ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp)
                        .padding(14.dp)
                    ) {
                        Text(g.deviceId, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        // Три значения рядом в строку равной ширины.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text("CLR SIGNAL", color = Color.Gray, fontSize = 10.sp)
                                Text(fmtGap(g.positionMm), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            }
                            Column(Modifier.weight(1f)) {
                                Text("ИК-18КО", color = Color.Gray, fontSize = 10.sp)
                                Text(fmtGap(g.tiltX), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            }
                            Column(Modifier.weight(1f)) {
                                Text("ИК-20КО", color = Color.Gray, fontSize = 10.sp)
                                Text(fmtGap(g.tiltY), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
