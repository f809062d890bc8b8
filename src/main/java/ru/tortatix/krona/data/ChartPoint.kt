/*
 * Holds one chart sample read from JSON; parse yields null when created_at gives no time, while
 * the value and tilts may stay null.
 */
package ru.tortatix.krona.data

import org.json.JSONObject

data class ChartPoint(
    val t: Long,
    val current: Double?,
    val tiltX: Double?,
    val tiltY: Double?
) {
    companion object {
        fun parse(o: JSONObject): ChartPoint? {
            val ts = time(o, "created_at") ?: return null
            return ChartPoint(ts, dbl(o, "current_value"), dbl(o, "tilt_x"), dbl(o, "tilt_y"))
        }
    }
}
