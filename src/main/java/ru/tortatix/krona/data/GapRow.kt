/*
 * Turns one JSON record of a device reading into a row; parse always returns a row, with id
 * falling back to 0 and deviceId to an empty string.
 */
package ru.tortatix.krona.data

import org.json.JSONObject

data class GapRow(
    val id: Long,
    val deviceId: String,
    val voltage: Double?,
    val positionMm: Double?,
    val tiltX: Double?,
    val tiltY: Double?,
    val createdAt: Long?,
    val sname: String?,
    val locationName: String?
) {
    companion object {
        /**
         * The id is read as a double and truncated by toLong, so 12.9 becomes 12.
         */
        fun parse(o: JSONObject): GapRow = GapRow(
            id = dbl(o, "id")?.toLong() ?: 0L,
            deviceId = str(o, "device_id").orEmpty(),
            voltage = dbl(o, "voltage"),
            positionMm = dbl(o, "position_mm"),
            tiltX = dbl(o, "tilt_x"),
            tiltY = dbl(o, "tilt_y"),
            createdAt = time(o, "created_at"),
            sname = str(o, "sname"),
            locationName = str(o, "location_name")
        )
    }
}
