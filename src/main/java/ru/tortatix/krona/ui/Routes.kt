/*
 * Route patterns and their matching builders; sensor URL-encodes the device id so characters like
 * slashes stay within one segment.
 */
package ru.tortatix.krona.ui

import android.net.Uri

object Routes {
    const val LOGIN = "login"
    const val LOCATIONS = "locations"
    const val LOCATION = "location/{id}"
    const val SENSOR = "sensor/{device}?location={location}"
    const val MODEM = "modem"
    fun location(id: Int) = "location/$id"
    fun sensor(deviceId: String, locationId: Int) =
        "sensor/${Uri.encode(deviceId)}?location=$locationId"
}
