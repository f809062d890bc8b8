/*
 * Models a location with coordinates, sensor count and modem flags, built from JSON in two ways:
 * parse creates a whole record with fallback values, and merge lays a partial JSON update over an
 * existing instance. merge always copies the current id.
 */
package ru.tortatix.krona.data

import org.json.JSONObject

/**
 * In merge, a key that is absent, or present but read as null, keeps the current value, so an
 * update holding only sensor_count changes only sensorCount.
 */
data class Location(
    val id: Int,
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val sensorCount: Int,
    val hasModem: Boolean = false,
    val modemOnline: Boolean = false,
) {
    /**
     * parse builds the whole record, so absent keys take fallback values; partial updates go
     * through merge so existing fields are kept.
     */
    companion object {
        // Отсутствующие поля заменяются значениями по умолчанию
        // (пустые строки, координаты, нулевой счётчик).
        fun parse(o: JSONObject): Location = Location(
            id = int(o, "id") ?: 0,
            name = str(o, "name").orEmpty(),
            address = str(o, "address").orEmpty(),
            lat = dbl(o, "lat") ?: 59.9343,
            lng = dbl(o, "lng") ?: 30.3351,
            sensorCount = int(o, "sensor_count") ?: 0,
            hasModem = o.bool("has_modem") ?: false,
            modemOnline = o.bool("modem_online") ?: false,
        )
    }

    /** Слить частичное обновление: отсутствующие или пустые поля сохраняют текущие значения. */
    fun merge(o: JSONObject): Location = Location(
        id,
        name = if (o.has("name")) str(o, "name") ?: name else name,
        address = if (o.has("address")) str(o, "address") ?: address else address,
        lat = if (o.has("lat")) dbl(o, "lat") ?: lat else lat,
        lng = if (o.has("lng")) dbl(o, "lng") ?: lng else lng,
        sensorCount = if (o.has("sensor_count")) int(o, "sensor_count") ?: sensorCount else sensorCount,
        hasModem = if (o.has("has_modem")) o.bool("has_modem") ?: hasModem else hasModem,
        modemOnline = if (o.has("modem_online")) o.bool("modem_online") ?: modemOnline else modemOnline,
    )
}
