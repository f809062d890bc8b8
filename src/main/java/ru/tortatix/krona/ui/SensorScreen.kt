/*
 * Shows one sensor's screen. It loads the chart data and the global colour thresholds in parallel,
 * keeps them up to date from realtime events, and lays out cards, charts and a readings table
 * according to the sensor's view flags. Every edit goes through save or saveView, which send one
 * setting to the API and merge the returned sensor row into the same chart state the screen
 * renders from. saveView also writes the new flags into that state before the request. Realtime
 * readings append points and trim the buffer; other sensor events merge their row through
 * applySensorRow.
 */
package ru.tortatix.krona.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Calc
import ru.tortatix.krona.data.ChartData
import ru.tortatix.krona.data.ChartPoint
import ru.tortatix.krona.data.Realtime
import ru.tortatix.krona.data.Thresholds

/**
 * Buffer window of 100 days in milliseconds: 100 × 86,400,000 = 8,640,000,000. This is too large
 * for Int, so the first factor is a Long. It sets the cutoff for trimming realtime points and
 * matches the 100-day wording in the hints.
 */
private const val BUFFER_MS = 100L * 24 * 60 * 60 * 1000

@Composable
fun SensorScreen(deviceId: String, onBack: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first load has not finished, and the Scaffold shows only a spinner until
    // then.
    val chart = remember { mutableStateOf<ChartData?>(null) }
    // Starts as default Thresholds() so charts can render before the colour key arrives or if
    // fetching it fails.
    val global = remember { mutableStateOf(Thresholds()) }
    val showColorKey = remember { mutableStateOf(false) }
    // Holds the running load so that overlapping calls to load() are skipped instead of stacked.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    fun load() {
        // If a load is still active, for example when CONNECTED fires right after the initial
        // LaunchedEffect, this call does nothing, so at most one load runs at a time.
        if (loadJob.value?.isActive == true) return
        loadJob.value = scope.launch {
            try {
                // coroutineScope waits for both children. A failure in the chart request fails the
                // scope, cancels its sibling and lands in the catch below. The colour key falls
                // back to defaults through runCatching, so only chart failures reach handleError.
                coroutineScope {
                    launch { global.value = runCatching { Api.colorKey() }.getOrDefault(Thresholds()) }
                    launch { chart.value = Api.chart(deviceId) }
                }
            } catch (error: Exception) {
                handleError(context, error, onLogout)
            }
        }
    }

    // Keyed on deviceId: runs on first composition and again whenever the screen is shown for
    // another device.
    LaunchedEffect(deviceId) { load() }

    RealtimeEffect(
        Realtime.CONNECTED,
        "sensor_reading",
        "sensor_baseline_updated",
        "sensor_reallength_updated",
        "sensor_critical_updated",
        "sensor_tiltbaseline_updated",
        "sensor_tiltcritical_updated",
        "sensor_invert_updated",
        "sensor_colorkey_updated",
        "sensor_viewsettings_updated",
    ) { event ->
        if (event.name == Realtime.CONNECTED) {
            // A (re)connection triggers a full reload rather than a patch, so state is rebuilt
            // from the API after each connect.
            load()
            return@RealtimeEffect
        }
        // Events for other sensors are ignored; device_id is compared as a string.
        if (event.data.optString("device_id") != deviceId) return@RealtimeEffect
        // Events that arrive before the first load completes are dropped; the pending load returns
        // the current data anyway.
        val current = chart.value ?: return@RealtimeEffect
        if (event.name == "sensor_reading") {
            val point = ChartPoint.parse(event.data) ?: return@RealtimeEffect
            val cutoff = System.currentTimeMillis() - BUFFER_MS
            // Appends the new point and removes old points only from the front, so this relies on
            // points being in ascending time order. With cutoff = now − 8,640,000,000, a head
            // point 101 days old is dropped, and the first point 99 days old stops the trim.
            val kept = (current.points + point).dropWhile { it.t < cutoff }
            chart.value = current.copy(points = kept)
        } else {
            // Settings events carry the sensor row, which is merged into the existing chart data
            // without touching the points.
            chart.value = current.applySensorRow(event.data)
        }
    }

    Scaffold(
        topBar = { KronaTopBar("Датчик: $deviceId", onBack, onLogout) },
        containerColor = KronaColors.bg,
    ) { padding ->
        val screen = chart.value
        if (screen == null) {
            Box(
                Modifier.padding(padding).fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            // Leaves the Scaffold content early so nothing below runs against a null chart.
            return@Scaffold
        }

        // A null view flag counts as shown.
        val incl = screen.viewIncl ?: true
        val crack = screen.viewCrack ?: true
        // If both flags are off, both blocks are shown, so the screen is never empty. Examples:
        // (false, false) → both shown; (false, true) → only crack.
        val showIncl = if (!incl && !crack) true else incl
        val showCrack = if (!incl && !crack) true else crack
        // Recomputed only when the ChartData instance (by equality) changes, not on every
        // recomposition.
        val visible = remember(screen) { Calc.visiblePoints(screen) }
        // The banner depends only on the newest point; with no points, alarm is false.
        val alarm = screen.points.lastOrNull()?.let { Calc.rowAlarm(screen, it) } == true

        // Binds this screen's scope, device, context, logout and chart state, then delegates to
        // the top-level save, which the argument count selects.
        fun save(what: String, body: JSONObject, ok: String? = "Сохранено") =
            save(scope, deviceId, context, onLogout, chart, what, body, ok)

        fun saveView(viewIncl: Boolean, viewCrack: Boolean, startMs: Long?) =
            saveView(chart, scope, deviceId, context, onLogout, viewIncl, viewCrack, startMs)

        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            if (alarm) item { AlarmBanner() }

            item {
                // Applying or resetting the period keeps the currently effective block flags, so
                // changing the period never toggles blocks.
                PeriodCard(
                    periodStart = screen.viewPeriodStart,
                    onApply = { saveView(showIncl, showCrack, it) },
                    onReset = { saveView(showIncl, showCrack, null) },
                )
            }

            item {
                SectionCard("Отображение") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Sends the effective flags. When only one block is visible, unchecking it
                        // saves (false, false), and per the rule above both blocks then appear.
                        Checkbox(checked = showIncl, onCheckedChange = { saveView(it, showCrack, screen.viewPeriodStart) })
                        Text("Инклинометр", color = KronaColors.dark)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = showCrack, onCheckedChange = { saveView(showIncl, it, screen.viewPeriodStart) })
                        Text("Трещинометр", color = KronaColors.dark)
                    }
                    Hint(
                        "Выключенные блоки скрываются только здесь, но сохраняются в общий компонент. Период касается и графиков, и сохраняемых блоков.",
                    )
                }
            }

            // Crack-related cards (baseline, real length, critical limits) appear only while that
            // block is shown.
            if (showCrack) {
                item {
                    SectionCard("Начальное значение (нулевая точка)") {
                        Text(
                            text = fmtNum(screen.baseline),
                            color = KronaColors.dark,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Hint(
                            "Текущее значение сохраняется за датчиком навсегда (baseline_at). При подключении нового устройства начальное значение подхватится автоматически. Инвертирование учитывается при сохранении.",
                        )
                    }
                }
                item { RealLengthItem(screen) }
                item {
                    CriticalCard(
                        title = "Критические значения (дефлектометр)",
                        low = screen.criticalLow,
                        high = screen.criticalHigh,
                        hint = null,
                        onSave = { lo, hi -> save("critical", critBody(lo, hi)) },
                    )
                    // The hint depends on whether real-length coefficients exist; without them,
                    // critical limits can only be checked on the raw value.
                    CriticalCard(
                        title = "Критические значения (реальная длина)",
                        low = screen.criticalLow,
                        high = screen.criticalHigh,
                        hint = if (screen.realLength == null) {
                            "Введите коэффициенты идеальной длины ниже, чтобы проверять критические значения в реальных единицах."
                        } else {
                            "Критические проверяются для сырого значения и для пересчитанной реальной длины."
                        },
                        onSave = { lo, hi -> save("critical", critBody(lo, hi)) },
                    )
                }
            }

            if (showIncl) {
                item { TiltBaselineItem(screen) }
            }

            if (showCrack) {
                item {
                    // The main chart and its colour legend share one list item, so they scroll
                    // together.
                    MainChart(screen, visible, global.value)
                    SectionCard("Цвета таблицы") {
                        // These are the same thresholds the ColorKeyDialog is seeded from below,
                        // so the legend and the dialog always agree.
                        val thresholds = Calc.thresholds(screen, global.value)
                        Text("зелёный  ≤ ${thresholds.green}%", color = KronaColors.dark)
                        Text("жёлтый   ≤ ${thresholds.yellow}%", color = KronaColors.dark)
                        // Red is the band above yellow or below the negative redBelow percentage.
                        Text("красный  > ${thresholds.yellow}% или < −${thresholds.redBelow}%", color = KronaColors.dark)
                        OutlinedButton(
                            onClick = { showColorKey.value = true },
                            content = { Text("Настроить пороги") },
                        )
                        Hint("Проценты считаются от начального значения (нулевой точки).")
                    }
                }
            }

            if (showIncl) {
                item {
                    // The axis string selects which tilt fields TiltCard reads; each axis saves to
                    // its own endpoint.
                    TiltCard(
                        title = "Наклон X",
                        axis = "tilt_x",
                        data = screen,
                        points = visible,
                        critLow = screen.tiltXCritLow,
                        critHigh = screen.tiltXCritHigh,
                        onSave = { lo, hi -> save("tilt-critical-x", critBody(lo, hi)) },
                    )
                }
                item {
                    TiltCard(
                        title = "Наклон Y",
                        axis = "tilt_y",
                        data = screen,
                        points = visible,
                        critLow = screen.tiltYCritLow,
                        critHigh = screen.tiltYCritHigh,
                        onSave = { lo, hi -> save("tilt-critical-y", critBody(lo, hi)) },
                    )
                }
            }

            item {
                SectionCard("Таблица показаний") {
                    Hint(tableHint(screen))
                }
                // A null point renders the column header row in the same layout as the data rows.
                ReadingRow(null, screen, showCrack, showIncl)
            }

            // asReversed is a reversed view, so the newest reading comes first without copying the
            // list; items are then addressed by index.
            val rows = visible.asReversed()
            items(rows.size) { index ->
                ReadingRow(rows[index], screen, showCrack, showIncl)
            }
            item { Spacer(Modifier.height(24.dp)) }
        }

        // The dialog exists only while the flag is set, so its remembered fields are seeded anew
        // on each opening.
        if (showColorKey.value) {
            ColorKeyDialog(
                thresholds = Calc.thresholds(screen, global.value),
                onDismiss = { showColorKey.value = false },
                onSave = { thresholds ->
                    showColorKey.value = false
                    save(
                        "colorkey",
                        JSONObject()
                            .put("green_pct", thresholds.green)
                            .put("yellow_pct", thresholds.yellow)
                            .put("red_above_pct", thresholds.redAbove)
                            .put("red_below_pct", thresholds.redBelow)
                            .put("max_pct", thresholds.max),
                    )
                },
            )
        }
    }
}

/** Сохраняет настройку датчика what; ответ сервера (строка датчика) вливается в график. */
internal fun save(
    scope: CoroutineScope,
    deviceId: String,
    context: Context,
    onLogout: () -> Unit,
    chart: MutableState<ChartData?>,
    what: String,
    body: JSONObject,
    ok: String? = "Сохранено",
) {
    // Runs on the caller's scope, so the request is cancelled if the screen leaves composition.
    scope.launch {
        try {
            val row = Api.putSensor(deviceId, what, body)
            // The server's sensor row replaces the matching settings. If chart is still null, it
            // stays null.
            chart.value = chart.value?.applySensorRow(row)
            // A null ok suppresses the toast; saveView uses this for silent saves.
            if (ok != null) toast(context, ok)
        } catch (error: Exception) {
            handleError(context, error, onLogout)
        }
    }
}

/**
 * Writes the new view flags and period into chart state first, so the checkboxes and period react
 * at once, then persists them. The server row later overwrites the same fields.
 */
internal fun saveView(
    chart: MutableState<ChartData?>,
    scope: CoroutineScope,
    deviceId: String,
    context: Context,
    onLogout: () -> Unit,
    viewIncl: Boolean,
    viewCrack: Boolean,
    startMs: Long?,
) {
    chart.value = chart.value?.copy(
        viewIncl = viewIncl,
        viewCrack = viewCrack,
        viewPeriodStart = startMs,
    )
    save(
        scope, deviceId, context, onLogout, chart,
        "view-settings",
        JSONObject()
            .put("view_incl", viewIncl)
            .put("view_crack", viewCrack)
            .put("period_start", startMs?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL),
        ok = null,
    )
}

/**
 * A missing bound becomes JSONObject.NULL, because org.json's put with a plain null removes the
 * key instead of sending an explicit null that clears the limit.
 */
internal fun critBody(lo: Double?, hi: Double?): JSONObject = JSONObject()
    .put("critical_low", lo ?: JSONObject.NULL)
    .put("critical_high", hi ?: JSONObject.NULL)

@Composable
private fun AlarmBanner() {
    // Modifier order matters: the first 12 dp pad sits outside the tinted, bordered box, and the
    // 14 dp pad sits inside it.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(KronaColors.alarmBg, RoundedCornerShape(8.dp))
            .border(2.dp, KronaColors.red, RoundedCornerShape(8.dp))
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "⚠ ALARM — критическое значение достигнуто",
            color = KronaColors.redDark,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
internal fun PeriodCard(periodStart: Long?, onApply: (Long) -> Unit, onReset: () -> Unit) {
    val context = LocalContext.current
    SectionCard("Период отображения") {
        Text(
            "Начало отсчёта: " + (periodStart?.let { fmtFullTime(it) } ?: "не задано (последние 100 дней)"),
            color = KronaColors.dark,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The pickers open on the current period start, or on now if none is set. A date pick
            // opens a 24-hour time picker, and onApply fires only after a time is chosen. Calendar
            // months are 0-based, matching DatePickerDialog. Seconds and milliseconds are zeroed,
            // and the local time zone applies.
            Button(content = { Text("Выбрать") }, onClick = {
                val base = Calendar.getInstance().apply { periodStart?.let { timeInMillis = it } }
                DatePickerDialog(context, { _, year, month, day ->
                    TimePickerDialog(context, { _, hour, minute ->
                        val picked = Calendar.getInstance().apply {
                            set(year, month, day, hour, minute, 0)
                            set(Calendar.MILLISECOND, 0)
                        }
                        onApply(picked.timeInMillis)
                    }, base.get(Calendar.HOUR_OF_DAY), base.get(Calendar.MINUTE), true).show()
                }, base.get(Calendar.YEAR), base.get(Calendar.MONTH), base.get(Calendar.DAY_OF_MONTH)).show()
            })
            // Disabled when no period is set, since there is nothing to reset.
            OutlinedButton(
                onClick = onReset,
                enabled = periodStart != null,
                content = { Text("Сбросить") },
            )
        }
        Hint(
            "Графики и таблица покажут данные начиная с указанного момента. Буфер хранит последние 100 дней. Настройка общая для всех аккаунтов с доступом к датчику.",
        )
    }
}

@Composable
internal fun CriticalCard(
    title: String,
    low: Double?,
    high: Double?,
    hint: String?,
    onSave: (Double?, Double?) -> Unit,
) {
    SectionCard(title) {
        CriticalInputs(low, high, onSave)
        hint?.let { Hint(it) }
    }
}

@Composable
private fun CriticalInputs(
    low: Double?,
    high: Double?,
    onSave: (Double?, Double?) -> Unit,
) {
    val context = LocalContext.current
    // Text state is seeded from the saved values and kept separate so the user can type freely.
    var loInput by remember { mutableStateOf(inputValue(low)) }
    var hiInput by remember { mutableStateOf(inputValue(high)) }
    // When a saved bound changes, through a server row or a realtime update, the field is reset to
    // it and any unsaved text is discarded.
    LaunchedEffect(low) { loInput = inputValue(low) }
    LaunchedEffect(high) { hiInput = inputValue(high) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        NumberField(loInput, { loInput = it }, "низ", Modifier.weight(1f))
        NumberField(hiInput, { hiInput = it }, "верх", Modifier.weight(1f))
    }
    // A blank field saves null and clears that bound; a non-blank field must parse. Example: low
    // "" and high "abc" → toast, and nothing is saved.
    Button(content = { Text("Сохранить") }, onClick = {
        val parsedLow = if (loInput.isBlank()) null else parseInputNumber(loInput)
        val parsedHigh = if (hiInput.isBlank()) null else parseInputNumber(hiInput)
        if ((loInput.isBlank() || parsedLow != null) && (hiInput.isBlank() || parsedHigh != null)) {
            onSave(parsedLow, parsedHigh)
        } else {
            toast(context, "Значения должны быть числами")
        }
    })
}

@Composable
internal fun MainChart(data: ChartData, points: List<ChartPoint>, global: Thresholds) {
    val baseline = Calc.effectiveBaseline(data)
    val thresholds = Calc.thresholds(data, global)
    // Both series share one timestamp array: a dashed flat baseline, and the measured value per
    // point from Calc.pointRealValue.
    val series = remember(data, points) {
        val timestamps = LongArray(points.size) { points[it].t }
        // The label follows the same precedence as the values: real-length conversion beats
        // inversion.
        val measuredLabel = when {
            data.realLength != null -> "Реальная длина (пересчёт)"
            data.invert -> "Показание (инверсия)"
            else -> "Показание датчика"
        }
        listOf(
            ChartSeries("Начальное значение", timestamps, DoubleArray(points.size) { baseline }, KronaColors.baselineLine, dashed = true),
            ChartSeries(measuredLabel, timestamps, DoubleArray(points.size) { Calc.pointRealValue(data, points[it]) }, KronaColors.blue),
        )
    }
    // The y-range is symmetric around the baseline. Baseline 50 with max 20 % gives halfRange 10,
    // so the axis runs 40..60.
    var halfRange = abs(baseline) * thresholds.max / 100
    // A zero baseline (or zero max) would collapse the axis, so the range falls back to ±10.
    if (halfRange == 0.0) halfRange = 10.0
    LineChart(
        series,
        zones = ColorZones(baseline, thresholds),
        yMin = baseline - halfRange,
        yMax = baseline + halfRange,
    )
}

@Composable
internal fun TiltCard(
    title: String,
    axis: String,
    data: ChartData,
    points: List<ChartPoint>,
    critLow: Double?,
    critHigh: Double?,
    onSave: (Double?, Double?) -> Unit,
) {
    // Any axis other than "tilt_x" is treated as Y.
    val xAxis = axis == "tilt_x"
    val baseline = if (xAxis) data.tiltXBaseline else data.tiltYBaseline
    val lineColor = if (xAxis) KronaColors.tiltX else KronaColors.tiltY
    val series = remember(data, points) {
        // Readings whose tilt Calc.validTilt rejects are dropped, so the measured series can hold
        // fewer points than the baseline line.
        val valid = points.mapNotNull { point ->
            Calc.validTilt(if (xAxis) point.tiltX else point.tiltY)?.let { point.t to it }
        }
        val measured = ChartSeries(
            if (xAxis) "Наклон X" else "Наклон Y",
            LongArray(valid.size) { valid[it].first },
            DoubleArray(valid.size) { valid[it].second },
            lineColor,
        )
        // The dashed baseline spans every visible timestamp, but it is drawn only if a tilt
        // baseline exists and there is at least one point.
        if (baseline != null && points.isNotEmpty()) {
            listOf(
                measured,
                ChartSeries(
                    if (xAxis) "X нач" else "Y нач",
                    LongArray(points.size) { points[it].t },
                    DoubleArray(points.size) { baseline },
                    KronaColors.baselineLine,
                    dashed = true,
                ),
            )
        } else {
            listOf(measured)
        }
    }
    SectionCard(title) {
        LineChart(series)
        Text("Критические значения:", color = KronaColors.dark, fontWeight = FontWeight.SemiBold)
        CriticalInputs(critLow, critHigh, onSave)
    }
}

@Composable
internal fun ReadingRow(point: ChartPoint?, data: ChartData, showLength: Boolean, showTilt: Boolean) {
    // A header row (null point) is never an alarm.
    val alarm = point != null && Calc.rowAlarm(data, point)
    val color = when {
        point == null -> KronaColors.muted
        alarm -> KronaColors.redDark
        else -> KronaColors.dark
    }
    val weight = if (point == null || alarm) FontWeight.SemiBold else FontWeight.Normal
    // The outer horizontal padding stays white outside the row background, and the inner padding
    // sits inside the alarm tint.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .background(if (alarm) KronaColors.alarmBg else Color.White)
            .padding(horizontal = 14.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Header and data rows use the same flags and the same weights (1.3, 1, 1, 0.8, 0.8), so
        // columns line up.
        ReadingCell(if (point == null) "Время" else fmtTime(point.t), color, weight, 1.3f)
        if (showLength) {
            ReadingCell(if (point == null) "Поршень" else fmtNum(point.current), color, weight, 1f)
            ReadingCell(
                if (point == null) "Реальное" else fmtNum(Calc.pointRealValue(data, point)),
                color,
                weight,
                1f,
            )
        }
        if (showTilt) {
            ReadingCell(if (point == null) "X (°)" else fmtTilt(point.tiltX), color, weight, 0.8f)
            ReadingCell(if (point == null) "Y (°)" else fmtTilt(point.tiltY), color, weight, 0.8f)
        }
    }
}

/**
 * Picks one of three sentences by real length and then inversion, and adds an inversion note only
 * when both real length and inversion are set.
 */
internal fun tableHint(data: ChartData) = buildString {
    append(
        if (data.realLength != null) {
            "Колонка «Реальное» — пересчёт по real length. Колонка «Поршень» — сырое показание датчика."
        } else if (data.invert) {
            "real length не задан — «Реальное» пересчитано от Начального значения в обратную сторону от поршня."
        } else {
            "real length не задан — колонка «Реальное» пока совпадает с сырым показанием поршня."
        },
    )
    if (data.realLength != null && data.invert) {
        append(" Инверсия включена: колонка пересчитана в обратную сторону от поршня.")
    }
}

@Composable
private fun RowScope.ReadingCell(text: String, color: Color, weight: FontWeight, weightValue: Float) {
    Text(text, Modifier.weight(weightValue), color = color, fontSize = 12.sp, fontWeight = weight)
}

@Composable
private fun ColorKeyDialog(thresholds: Thresholds, onDismiss: () -> Unit, onSave: (Thresholds) -> Unit) {
    val context = LocalContext.current
    // remember has no key, so the five fields are seeded once per dialog appearance. Each state
    // holds a label-to-text pair.
    val fields = remember {
        listOf(
            "Зелёный, %" to inputValue(thresholds.green),
            "Жёлтый, %" to inputValue(thresholds.yellow),
            "Красный (выше), %" to inputValue(thresholds.redAbove),
            "Красный (ниже), %" to inputValue(thresholds.redBelow),
            "Максимум шкалы, %" to inputValue(thresholds.max),
        ).map { mutableStateOf(it) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(content = { Text("Сохранить") }, onClick = {
                val parsed = fields.map { parseInputNumber(it.value.second) }
                if (parsed.any { it == null }) {
                    toast(context, "Нужно 5 чисел")
                } else {
                    onSave(Thresholds(parsed[0]!!, parsed[1]!!, parsed[2]!!, parsed[3]!!, parsed[4]!!))
                }
            })
        },
        dismissButton = {
            TextButton(
                content = { Text("Отмена") },
                onClick = onDismiss,
            )
        },
        title = { Text("Настройка цветов таблицы") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Hint("Проценты от начального значения — зоны фона на графике.")
                fields.forEach { state ->
                    val (label, value) = state.value
                    // Edits replace the pair while keeping its label, so the list order and the
                    // labels stay fixed.
                    NumberField(value, { state.value = label to it }, label, Modifier.fillMaxWidth())
                }
            }
        },
    )
}
