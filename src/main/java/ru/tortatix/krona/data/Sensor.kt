/*
 * Keeps the latest known state of one device and builds it from JSON messages. parse starts from a
 * record that has only device_id set and hands the message to merge. merge copies a field only
 * when its key is present in the message, so partial updates keep earlier values.
 */
package ru.tortatix.krona.data

import org.json.JSONObject

/**
 * Every field except deviceId is nullable, so values stay null until some message supplies them.
 */
data class Sensor(
    val deviceId: String,
    val locationId: Int?,
    val sensorType: String?,
    val baseline: Double?,
    val current: Double?,
    val temperature: Double?,
    val voltage: Double?,
    val tiltX: Double?,
    val tiltY: Double?,
    val tiltXBaseline: Double?,
    val tiltYBaseline: Double?,
    val readingAt: Long?,
    val schemeId: Int?,
    val schemeX: Double?,
    val schemeY: Double?,
) {
    /** Merge a reading message on top of the previous state. */
    fun merge(o: JSONObject): Sensor = copy(
        locationId = if (o.has("location_id")) int(o, "location_id") else locationId,
        sensorType = if (o.has("sensor_type")) str(o, "sensor_type") else sensorType,
        baseline = if (o.has("baseline_value")) dbl(o, "baseline_value") else baseline,
        current = if (o.has("current_value")) dbl(o, "current_value") else current,
        temperature = if (o.has("temperature")) dbl(o, "temperature") else temperature,
        voltage = if (o.has("voltage")) dbl(o, "voltage") else voltage,
        tiltX = if (o.has("tilt_x")) dbl(o, "tilt_x") else tiltX,
        tiltY = if (o.has("tilt_y")) dbl(o, "tilt_y") else tiltY,
        tiltXBaseline = if (o.has("tilt_x_baseline")) dbl(o, "tilt_x_baseline") else tiltXBaseline,
        tiltYBaseline = if (o.has("tilt_y_baseline")) dbl(o, "tilt_y_baseline") else tiltYBaseline,
        readingAt = when {
            // An explicit reading_at takes precedence over created_at.
            o.has("reading_at") -> time(o, "reading_at")
            // created_at counts as the reading time only when the message also carries
            // current_value. For example, a message with only created_at and temperature keeps the
            // previous readingAt.
            o.has("current_value") && o.has("created_at") -> time(o, "created_at")
            else -> readingAt
        },
        schemeId = if (o.has("scheme_id")) int(o, "scheme_id") else schemeId,
        schemeX = if (o.has("scheme_x")) dbl(o, "scheme_x") else schemeX,
        schemeY = if (o.has("scheme_y")) dbl(o, "scheme_y") else schemeY,
    )

    companion object {
        // A first message and later updates go through the same key rules, because parse only
        // seeds a blank record for merge.
        fun parse(o: JSONObject): Sensor =
            Sensor(
                str(o, "device_id") ?: "",
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
            ).merge(o)
    }
}
