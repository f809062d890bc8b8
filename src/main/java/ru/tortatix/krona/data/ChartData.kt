/*
 * Holds a chart's display settings and its list of points as one immutable value. The companion
 * parse builds a fresh instance from a full JSON object, filling absent fields with the
 * constructor defaults. applySensorRow then overlays a sensor row onto an existing instance
 * through copy, so only the keys present in that row change. The points list comes only from parse
 * and is carried over untouched by every overlay.
 */
package ru.tortatix.krona.data

import org.json.JSONObject

/**
 * Параметры графика + точки.
 */
data class ChartData(
    val baseline: Double = 0.0,
    val realLength: Double? = null,
    val criticalLow: Double? = null,
    val criticalHigh: Double? = null,
    val invert: Boolean = false,
    val pistonMax: Double = 60.0,
    val tiltXBaseline: Double? = null,
    val tiltYBaseline: Double? = null,
    val tiltXCritLow: Double? = null,
    val tiltXCritHigh: Double? = null,
    val tiltYCritLow: Double? = null,
    val tiltYCritHigh: Double? = null,
    val viewIncl: Boolean? = null,
    val viewCrack: Boolean? = null,
    val viewPeriodStart: Long? = null,
    val colorGreen: Double? = null,
    val colorYellow: Double? = null,
    val colorRedAbove: Double? = null,
    val colorRedBelow: Double? = null,
    val colorMax: Double? = null,
    val points: List<ChartPoint> = emptyList(),
) {
    /**
     * Накладывает поля, присутствующие в строке сенсора; отсутствующие
     * остаются прежними. Точки не заменяет.
     */
    fun applySensorRow(o: JSONObject): ChartData = copy(
        baseline = if (o.has("baseline_value")) o.dbl("baseline_value") ?: 0.0 else baseline,
        realLength = if (o.has("real_length")) o.dbl("real_length") else realLength,
        criticalLow = if (o.has("critical_low")) o.dbl("critical_low") else criticalLow,
        criticalHigh = if (o.has("critical_high")) o.dbl("critical_high") else criticalHigh,
        invert = if (o.has("invert")) o.bool("invert") ?: false else invert,
        pistonMax = if (o.has("piston_max")) o.dbl("piston_max") ?: pistonMax else pistonMax,
        tiltXBaseline = if (o.has("tilt_x_baseline")) o.dbl("tilt_x_baseline") else tiltXBaseline,
        tiltYBaseline = if (o.has("tilt_y_baseline")) o.dbl("tilt_y_baseline") else tiltYBaseline,
        tiltXCritLow = if (o.has("tilt_x_critical_low")) o.dbl("tilt_x_critical_low") else tiltXCritLow,
        tiltXCritHigh = if (o.has("tilt_x_critical_high")) o.dbl("tilt_x_critical_high") else tiltXCritHigh,
        tiltYCritLow = if (o.has("tilt_y_critical_low")) o.dbl("tilt_y_critical_low") else tiltYCritLow,
        tiltYCritHigh = if (o.has("tilt_y_critical_high")) o.dbl("tilt_y_critical_high") else tiltYCritHigh,
        viewIncl = if (o.has("view_incl")) o.bool("view_incl") else viewIncl,
        viewCrack = if (o.has("view_crack")) o.bool("view_crack") else viewCrack,
        viewPeriodStart = if (o.has("view_period_start")) o.time("view_period_start") else viewPeriodStart,
        colorGreen = if (o.has("color_green_pct")) o.dbl("color_green_pct") else colorGreen,
        colorYellow = if (o.has("color_yellow_pct")) o.dbl("color_yellow_pct") else colorYellow,
        colorRedAbove = if (o.has("color_red_above_pct")) o.dbl("color_red_above_pct") else colorRedAbove,
        colorRedBelow = if (o.has("color_red_below_pct")) o.dbl("color_red_below_pct") else colorRedBelow,
        colorMax = if (o.has("color_max_pct")) o.dbl("color_max_pct") else colorMax,
    )

    /**
     * Factory for building a complete ChartData from one JSON object, as opposed to the partial
     * overlay done by applySensorRow.
     */
    companion object {
        // Reads every field from the object, so a key that is missing takes the constructor's
        // default rather than keeping any earlier value.
        fun parse(o: JSONObject): ChartData {
            // optJSONArray yields null both when "points" is absent and when it holds a non-array
            // value, so either case ends with an empty list.
            val arr = o.optJSONArray("points")
            // Presizes the list to the array length, or to 0 when there is no array, because at
            // most one point is added per element.
            val points = ArrayList<ChartPoint>(arr?.length() ?: 0)
            if (arr != null) {
                // Walks the array in index order, so the points keep the order they have in the
                // JSON.
                for (i in 0 until arr.length()) {
                    // optJSONObject returns null for an element that is not a JSON object, so such
                    // an element never reaches ChartPoint.parse.
                    val p = arr.optJSONObject(i)?.let { ChartPoint.parse(it) }
                    // Drops any element for which this chain produced null instead of failing the
                    // whole parse, so three elements with one bad entry give two points.
                    if (p != null) points.add(p)
                }
            }
            // The baseline is read from "baseline" here, but from "baseline_value" in
            // applySensorRow. A missing baseline becomes 0.0, a missing invert becomes false and a
            // missing piston_max becomes 60.0. Every other absent field stays null.
            return ChartData(
                baseline = o.dbl("baseline") ?: 0.0,
                realLength = o.dbl("real_length"),
                criticalLow = o.dbl("critical_low"),
                criticalHigh = o.dbl("critical_high"),
                invert = o.bool("invert") ?: false,
                pistonMax = o.dbl("piston_max") ?: 60.0,
                tiltXBaseline = o.dbl("tilt_x_baseline"),
                tiltYBaseline = o.dbl("tilt_y_baseline"),
                tiltXCritLow = o.dbl("tilt_x_critical_low"),
                tiltXCritHigh = o.dbl("tilt_x_critical_high"),
                tiltYCritLow = o.dbl("tilt_y_critical_low"),
                tiltYCritHigh = o.dbl("tilt_y_critical_high"),
                viewIncl = o.bool("view_incl"),
                viewCrack = o.bool("view_crack"),
                viewPeriodStart = o.time("view_period_start"),
                colorGreen = o.dbl("color_green_pct"),
                colorYellow = o.dbl("color_yellow_pct"),
                colorRedAbove = o.dbl("color_red_above_pct"),
                colorRedBelow = o.dbl("color_red_below_pct"),
                colorMax = o.dbl("color_max_pct"),
                points = points,
            )
        }
    }
}
