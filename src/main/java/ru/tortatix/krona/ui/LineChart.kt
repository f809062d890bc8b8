/*
 * Draws a time-series line chart on a Canvas with pinch zoom, horizontal pan, double-tap reset and
 * tap-to-select. The full time range comes from every series and is turned into a visible window
 * by the remembered `view` state. The Y range is then fitted to the points inside that window,
 * widened by the optional forced bounds and snapped outward to round tick values. Background
 * zones, grid, labels, clipped curves and the selected-point marker are drawn in that order. Two
 * pointer handlers share `view` and `selected`, and all drawing and hit-testing use the same
 * padding constants, so a tap maps to the same pixels that were drawn.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Zone fills grow more opaque from green to red, so the outer zones stand out more over the grid.
 */
private val ZONE_GREEN = Color(0xFF2ECC71).copy(alpha = 0.20f)
private val ZONE_YELLOW = Color(0xFFF1C40F).copy(alpha = 0.24f)
private val ZONE_ORANGE = Color(0xFFE67E22).copy(alpha = 0.28f)
private val ZONE_RED = Color(0xFFE63C2E).copy(alpha = 0.38f)

// единые зазоры поля графика: оси, зоны, кривые и жесты считают в одной геометрии
internal val PAD_LEFT = 52.dp
/**
 * The left and right paddings are module-visible, while top and bottom stay private to this file;
 * the 52dp left padding holds the right-aligned Y labels.
 */
internal val PAD_RIGHT = 8.dp
private val PAD_TOP = 8.dp
private val PAD_BOTTOM = 24.dp

/**
 * ARGB colours with low alpha, so the grid lines and plot border stay faint behind the curves.
 */
private val GRID = Color(0x1F2C3E50)
private val GRID_BORDER = Color(0x402C3E50)

/**
 * Нативный финансовый график на Canvas.
 * Жесты: щипок = масштаб, перетаскивание = панорамирование,
 * двойное касание = сброс к полному диапазону, одиночное = маркер со
 * значением в точке. Цветовые зоны — фоном.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LineChart(
    series: List<ChartSeries>,
    modifier: Modifier = Modifier,
    zones: ColorZones? = null,
    yMin: Double? = null, // гарантируем включение порога в полосу
    yMax: Double? = null,
    decimals: Int = 2,
) {
    // `xs` is an array, hence `asList()`; if no series has any point, only a 120dp placeholder is
    // shown and the function returns before any state is remembered.
    val allX = series.flatMap { it.xs.asList() }
    if (allX.isEmpty()) {
        Box(modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            Text("Ожидание данных…", color = KronaColors.muted)
        }
        return
    }
    var tMin = allX.min().toDouble()
    var tMax = allX.max().toDouble()
    // слишком узкий диапазон → расширяем на минуту в каждую сторону
    if (tMax - tMin < 60_000.0) {
        // A single timestamp would give a zero span. With one point at t, the range becomes
        // t−60000..t+60000, so `fullSpan` is always at least 60000, which the zoom clamp relies
        // on.
        tMin -= 60_000
        tMax += 60_000
    }
    val fullSpan = tMax - tMin

    // A null `view` means the full range; otherwise it holds the start and end of the zoomed
    // window, in the same units as `xs`.
    var view by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var selected by remember { mutableStateOf<Pair<Int, Int>?>(null) } // серия, индекс

    // span никогда не шире полного окна, start поджимается внутрь полного окна.
    val (vMin, vMax) = view?.let { (first, second) ->
        val span = minOf(second - first, fullSpan)
        // The clamp is valid because `span` never exceeds `fullSpan`. With a full range of 0..1000
        // and a stored view of 900..1200, span is 300 and start clamps to 700, giving 700..1000.
        val start = first.coerceIn(tMin, tMax - span)
        start to start + span
    } ?: (tMin to tMax)

    // Y по видимому окну (+ yMin/yMax гарантированно внутри).
    var yLo = Double.POSITIVE_INFINITY
    var yHi = Double.NEGATIVE_INFINITY
    // Only points inside the visible window shape the Y range, so zooming in rescales the curve
    // vertically; `ys[i]` is read with the same index as `xs[i]`.
    for (s in series) for (i in s.xs.indices) {
        val x = s.xs[i].toDouble()
        if (x >= vMin && x <= vMax) {
            yLo = minOf(yLo, s.ys[i])
            yHi = maxOf(yHi, s.ys[i])
        }
    }
    // If no point lies inside the window, a 0..1 range is used so the later division by yHi − yLo
    // stays finite.
    if (yLo == Double.POSITIVE_INFINITY) {
        yLo = 0.0
        yHi = 1.0
    }
    if (yMin != null) yLo = minOf(yLo, yMin)
    if (yMax != null) yHi = maxOf(yHi, yMax)
    // A flat line, such as every value equal to 5.0, would give a zero height, so it becomes 4..6.
    if (yHi - yLo < 1e-9) { yLo -= 1; yHi += 1 }
    // The range is stretched to the outermost ticks so the first and last gridlines sit on the
    // plot edges. For example, 3.2..47 gives step 10 and ticks 0..50, so yLo becomes 0 and yHi
    // becomes 50.
    val ticks = niceTicks(yLo, yHi, 5)
    yLo = minOf(yLo, ticks.first())
    yHi = maxOf(yHi, ticks.last())

    val measurer = rememberTextMeasurer()
    val axisStyle = TextStyle(color = KronaColors.muted, fontSize = 10.sp)

    Column(modifier) {
        // Легенда
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            series.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .width(18.dp)
                            .height(if (s.dashed) 2.dp else 3.dp)
                            .background(s.color)
                    )
                    Text(" ${s.label}", color = KronaColors.dark, fontSize = 11.sp)
                }
            }
        }

        Canvas(
            Modifier
                .fillMaxWidth()
                .height(240.dp)
                .pointerInput(tMin, tMax) {
                    // The pointer block is keyed only on the full range; it reads `view` through
                    // state on every event, so it sees the current window without restarting.
                    val slop = viewConfiguration.touchSlop
                    awaitEachGesture {
                        // `requireUnconsumed = false` lets this tracker start even if another
                        // handler already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        var pan = false
                        var dragX = 0f
                        var dragY = 0f
                        while (true) {
                            val event = awaitPointerEvent()
                            val pressed = event.changes.filter { it.pressed }
                            // The gesture ends once no finger is pressed; the drag totals and the
                            // pan lock then reset for the next one.
                            if (pressed.isEmpty()) break
                            // The plot width is recomputed on each event from the current size,
                            // matching the draw geometry.
                            val w = size.width - PAD_LEFT.toPx() - PAD_RIGHT.toPx()
                            val cur = view ?: Pair(tMin, tMax)
                            val span = cur.second - cur.first
                            if (pressed.size >= 2) {
                                // щипок = масштаб, раздвиг/сжатие вокруг центра
                                val zoom = event.calculateZoom()
                                val pannedX = event.calculatePan().x
                                // `focus` is the centroid's fraction of the plot width, clamped so
                                // a centroid over the Y labels counts as the left edge.
                                val focus = ((event.calculateCentroid().x - PAD_LEFT.toPx()) / w)
                                    .coerceIn(0f, 1f)
                                // Spreading the fingers gives a zoom above 1 and shrinks the span.
                                // The span is held between one minute and the full range.
                                val newSpan = (span / zoom)
                                    .coerceIn(60_000.0, fullSpan)
                                // This keeps the time under the centroid at the same screen
                                // fraction, then shifts by the pan. For window 0..1000, focus 0.5
                                // and zoom 2, newSpan is 500 and newStart is 0+500−250 = 250, so
                                // the result is 250..750.
                                val newStart = cur.first + span * focus - focus * newSpan - pannedX / w * newSpan
                                val clamped = newStart.coerceIn(tMin, tMax - newSpan)
                                // Zooming out to the full span stores null, which is the same
                                // state as a double-tap reset and hides the hint text.
                                view = if (newSpan >= fullSpan) null else Pair(clamped, clamped + newSpan)
                                event.changes.forEach { it.consume() }
                            } else if (view != null) {
                                // одиночный палец = панорамирование только при
                                // приоритете горизонтали над вертикалью
                                val ch = pressed[0].positionChange()
                                // A single finger pans only while zoomed. The movement is summed
                                // from the first down event, so slow drags still cross the slop.
                                dragX += ch.x
                                dragY += ch.y
                                // Panning locks on once horizontal travel exceeds touch slop and
                                // beats vertical travel, and stays on for the rest of the gesture.
                                // Before that, changes are left unconsumed.
                                if (!pan && abs(dragX) > slop &&
                                    abs(dragX) > abs(dragY)
                                ) pan = true
                                if (pan) {
                                    // Content follows the finger. With a plot width of 300px and a
                                    // span of 600000, a 30px move to the right gives dt = −60000,
                                    // so earlier times come into view.
                                    val dt = -ch.x / w * span
                                    // The clamp keeps the span unchanged and stops the window at
                                    // either end of the full range.
                                    val ns = (cur.first + dt).coerceIn(tMin, tMax - span)
                                    view = Pair(ns, ns + span)
                                    pressed[0].consume()
                                }
                            }
                        }
                    }
                }
                .pointerInput(series, vMin, vMax) {
                    // Keyed on the series and the window, so the tap handler restarts with the
                    // current mapping; a double tap clears both the zoom and the selection.
                    detectTapGestures(
                        onDoubleTap = {
                            view = null
                            selected = null
                        },
                        onTap = { tap ->
                            // ближайшая точка к месту тапа
                            val w = size.width - PAD_LEFT.toPx() - PAD_RIGHT.toPx()
                            val h = size.height - PAD_TOP.toPx() - PAD_BOTTOM.toPx()
                            var best = Float.MAX_VALUE
                            var bestSel: Pair<Int, Int>? = null
                            series.forEachIndexed { si, s ->
                                if (s.dashed) return@forEachIndexed
                                // Only solid series can be selected; dashed ones are skipped
                                // entirely.
                                for (i in s.xs.indices) {
                                    val x0 = s.xs[i].toDouble()
                                    if (x0 < vMin || x0 > vMax) continue
                                    // This uses the same time-to-pixel and value-to-pixel formulas
                                    // as `px` and `py` in the draw block.
                                    val px = PAD_LEFT.toPx() +
                                        ((x0 - vMin) / (vMax - vMin) * w).toFloat()
                                    val py = PAD_TOP.toPx() + ((yHi - s.ys[i]) / (yHi - yLo) * h).toFloat()
                                    // Vertical distance counts only 30%, so taps pick by time
                                    // first. A point 10px off in x and 40px off in y scores 22; a
                                    // selection needs a score under 60dp, otherwise it is cleared.
                                    val dist = abs(px - tap.x) + abs(py - tap.y) * 0.3f
                                    // A strict comparison keeps the earlier series or index on
                                    // ties.
                                    if (dist < best) {
                                        best = dist
                                        bestSel = Pair(si, i)
                                    }
                                }
                            }
                            selected = if (best < 60.dp.toPx()) bestSel else null
                        },
                    )
                }
        ) {
            val w = size.width - PAD_LEFT.toPx() - PAD_RIGHT.toPx()
            val h = size.height - PAD_TOP.toPx() - PAD_BOTTOM.toPx()
            val left = PAD_LEFT.toPx()
            val top = PAD_TOP.toPx()
            // `px` maps vMin to the left plot edge and vMax to the right edge. `py` is inverted,
            // so yHi sits at the top.
            fun px(t: Double) =
                left + ((t - vMin) / (vMax - vMin) * w).toFloat()
            fun py(v: Double) = top + ((yHi - v) / (yHi - yLo) * h).toFloat()

            // цветовые зоны (фоном)
            zones?.let { z ->
                val unit = abs(z.baseline)
                // границы в единицах значения
                val rBelow = z.baseline - z.t.redBelow * unit / 100.0
                // Zone thresholds are percentages of |baseline|. With baseline 100 and yellow 5,
                // the bound is 95; with baseline −200 and green 2, the band is −204..−196. The
                // absolute value keeps "below" bounds under the baseline.
                val yBelow = z.baseline - z.t.yellow * unit / 100.0
                val gBelow = z.baseline - z.t.green * unit / 100.0
                val gAbove = z.baseline + z.t.green * unit / 100.0
                val yAbove = z.baseline + z.t.yellow * unit / 100.0
                val rAbove = z.baseline + unit * z.t.redAbove / 100.0
                // Clamping to the visible range collapses any zone boundary that lies off-chart
                // onto the nearest edge.
                fun cl(v0: Double) = v0.coerceIn(yLo, yHi)
                // Seven bands run from bottom to top: red, orange, yellow, green, yellow, orange,
                // red. The outer red bands reach the plot edges, while the red bounds use separate
                // below and above percentages.
                val bands = listOf(
                    Triple(yLo, cl(rBelow), ZONE_RED),
                    Triple(cl(rBelow), cl(yBelow), ZONE_ORANGE),
                    Triple(cl(yBelow), cl(gBelow), ZONE_YELLOW),
                    Triple(cl(gBelow), cl(gAbove), ZONE_GREEN),
                    Triple(cl(gAbove), cl(yAbove), ZONE_YELLOW),
                    Triple(cl(yAbove), cl(rAbove), ZONE_ORANGE),
                    Triple(cl(rAbove), yHi, ZONE_RED),
                )
                // Only bands with positive height are drawn. Because Y is inverted, `py(b)` is the
                // top edge.
                bands.forEach { (a, b, c) ->
                    if (b > a) drawRect(
                        color = c,
                        topLeft = Offset(left, py(b)),
                        size = Size(w, py(a) - py(b)),
                    )
                }
            }

            // Y-сетка + подписи (nice, круглые)
            ticks.forEach { v ->
                if (v < yLo || v > yHi) return@forEach
                val y = py(v)
                drawLine(GRID, Offset(left, y), Offset(left + w, y), strokeWidth = 1f)
                val lbl = measurer.measure(fmtAxis(v), axisStyle)
                // Labels are right-aligned 4dp left of the plot and vertically centred on their
                // gridline.
                drawText(lbl, topLeft = Offset(left - lbl.size.width - 4.dp.toPx(), y - lbl.size.height / 2f))
            }

            // X-метки
            for (i in 0..4) {
                // Five evenly spaced times are placed, both edges included; a window of 0..400000
                // gives labels at every 100000.
                val t = vMin + (vMax - vMin) * i / 4
                val lbl = measurer.measure(fmtTime(t.toLong()), axisStyle)
                // The horizontal clamp stops the centred edge labels from overflowing the canvas.
                val lx = (px(t) - lbl.size.width / 2f).coerceIn(0f, size.width - lbl.size.width.toFloat())
                drawText(lbl, topLeft = Offset(lx, top + h + 4.dp.toPx()))
                drawLine(
                    GRID,
                    Offset(px(t), top),
                    Offset(px(t), top + h),
                    strokeWidth = 1f
                )
            }
            // рамка основного поля
            drawRect(
                color = GRID_BORDER,
                topLeft = Offset(left, top),
                size = Size(w, h),
                style = Stroke(width = 1f),
            )

            // кривые клипаются по полю — панорама/пинч не
            // могут рисовать поверх оси Y и за правой кромкой.
            drawContext.canvas.save()
            // The clip is balanced by the restore below, so only the curves are cut. The marker
            // and tooltip are drawn afterwards without the clip.
            drawContext.canvas.clipRect(left, top, left + w, top + h)

            // серии
            series.forEach { s ->
                drawSeries(s, vMin, vMax, ::px, ::py)
            }

            drawContext.canvas.restore()

            // маркер выбранной точки
            selected?.let { (si, pi) ->
                val s = series.getOrNull(si)
                // A selection whose series or index no longer exists draws nothing.
                if (s == null || pi !in s.xs.indices) return@let
                val sx = px(s.xs[pi].toDouble())
                val sy = py(s.ys[pi])
                // When panning moves the selected point out of view, the marker is hidden but the
                // selection is kept, so it reappears when the point returns.
                if (sx < left || sx > left + w) return@let
                drawLine(KronaColors.dark.copy(alpha = 0.4f), Offset(sx, top), Offset(sx, top + h), strokeWidth = 1.5f)
                drawCircle(s.color, radius = 5.dp.toPx(), center = Offset(sx, sy))
                val tip = fmtTime(s.xs[pi]) +
                    "\n${s.label}: ${fmtNum(s.ys[pi], decimals)}"
                val tipMeasured = measurer.measure(tip, TextStyle(color = Color.White, fontSize = 11.sp))
                val pad = 6.dp.toPx()
                val boxW = tipMeasured.size.width + 2 * pad
                val boxH = tipMeasured.size.height + 2 * pad
                // The tooltip is centred over the point and clamped horizontally inside the plot.
                val tx = (sx - boxW / 2).coerceIn(left, left + w - boxW)
                // It is placed 10px above the point; if that would reach the plot top, it flips to
                // 10px below.
                val ty = (sy - boxH - 10).let { if (it > top) it else sy + 10 }
                drawRoundRect(KronaColors.dark.copy(alpha = 0.9f), Offset(tx, ty), Size(boxW, boxH), CornerRadius(6f, 6f))
                drawText(tipMeasured, topLeft = Offset(tx + pad, ty + pad))
            }
        }

        // The reset hint is shown only while zoomed.
        if (view != null) {
            Text(
                "Двойное касание — показать весь период",
                color = KronaColors.muted,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Clips to the rectangle given by left, top, width and height, runs `block`, then restores the
 * canvas so the clip does not leak into later drawing.
 */
private fun DrawScope.clipRectSafe(
    l: Float,
    t: Float,
    w: Float,
    h: Float,
    block: DrawScope.() -> Unit,
) {
    drawContext.canvas.save()
    drawContext.canvas.clipRect(l, t, l + w, t + h)
    block()
    drawContext.canvas.restore()
}

private fun DrawScope.drawSeries(
    s: ChartSeries,
    vMin: Double,
    vMax: Double,
    px: (Double) -> Float,
    py: (Double) -> Float,
) {
    // The index range spans from the first point at or after vMin to the last at or before vMax,
    // each widened by one neighbour so the line runs out to the clip edge. For xs 0, 10, 20, 30
    // and window 12..25, it draws indices 1..3.
    if (s.xs.isEmpty()) return
    // видимое окно плюс по одной точке за каждым краем
    var start = s.xs.indexOfFirst { it >= vMin }
    // No point at or after vMin means the whole series lies before the window.
    if (start == -1) return
    start = maxOf(0, start - 1)
    var end = s.xs.indexOfLast { it <= vMax }
    // No point at or before vMax means the whole series lies after the window.
    if (end == -1) return
    end = minOf(s.xs.size - 1, end + 1)

    val path = Path()
    for (i in start..end) {
        val x = px(s.xs[i].toDouble())
        val y = py(s.ys[i])
        if (i == start) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(
        path = path,
        color = s.color,
        style = Stroke(
            width = (if (s.dashed) 1.5.dp else 2.dp).toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = if (s.dashed) {
                // Dashes are 6dp on and 4dp off, sized in device pixels so they look the same on
                // any density.
                PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
            } else null,
        ),
    )
    // Точки — только когда видимый участок невелик.
    if (s.showDots && !s.dashed && end - start < 300) {
        // Dots are drawn only for non-dashed series with `showDots` set and at most 300 points in
        // range.
        val r = 2.5.dp.toPx()
        for (i in start..end) {
            drawCircle(
                s.color,
                radius = r,
                center = Offset(px(s.xs[i].toDouble()), py(s.ys[i])),
            )
        }
    }
}

/**
 * The step is the first of 1, 2, 2.5, 5 or 10 times a power of ten that is at least range/count.
 * For 0..12 with count 5, rough is 2.4, so the step is 2.5 and the ticks are 0, 2.5, …, 12.5. The
 * caller widens flat ranges first so `rough` is positive.
 */
private fun niceTicks(lo: Double, hi: Double, count: Int): List<Double> {
    val rough = (hi - lo) / count
    val mag = 10.0.pow(floor(log10(rough)))
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0)
        .map { it * mag }
        .first { it >= rough }
    // `first` is at or below `lo` and `last` is at or above `hi`, so the ticks always cover the
    // range.
    val first = (floor(lo / step) * step)
    val last = ceil(hi / step) * step
    val out = mutableListOf<Double>()
    var v = first
    // The half-step tolerance keeps the final tick when repeated addition drifts slightly past
    // `last`.
    while (v <= last + step / 2) {
        out += v
        v += step
    }
    return out
}

private fun fmtAxis(v: Double): String {
    // `Locale.US` fixes the decimal point, so the trimming works. For example, 1234.6 becomes
    // "1235", 12.0 becomes "12", 0.50 becomes "0.5", and −0.001 becomes "-0.00", then "-0", then
    // "0".
    val s = when {
        abs(v) >= 1000 -> String.format(Locale.US, "%.0f", v)
        abs(v) >= 10 -> String.format(Locale.US, "%.1f", v).removeSuffix(".0")
        else -> String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')
    }
    // без «-0» на шкале после округления мелких значений
    return if (s == "-0") "0" else s
}
