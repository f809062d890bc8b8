/*
 * Turns an optional JSON colour-key object into percent thresholds, falling back to the
 * constructor defaults wherever a value is absent.
 */
package ru.tortatix.krona.data

import org.json.JSONObject

/** Colour thresholds, in percent. */
data class Thresholds(
    val green: Double = 25.0,
    val yellow: Double = 50.0,
    val redAbove: Double = 75.0,
    val redBelow: Double = 75.0,
    val max: Double = 100.0,
) {
    companion object {
        fun parseColorKey(o: JSONObject?): Thresholds {
            // With no object at all, every threshold takes its default.
            if (o == null) return Thresholds()
            // Any key for which dbl yields null keeps its own default, independently of the other
            // keys.
            return Thresholds(
                green = dbl(o, "GREEN_PCT") ?: 25.0,
                yellow = dbl(o, "YELLOW_PCT") ?: 50.0,
                redAbove = dbl(o, "RED_ABOVE_PCT") ?: 75.0,
                redBelow = dbl(o, "RED_BELOW_PCT") ?: 75.0,
                max = dbl(o, "MAX_PCT") ?: 100.0,
            )
        }
    }
}
