/*
 * Registers a device id at a location through the API and appends the parsed sensor to the shared
 * list at most once per device id; a 409 error shows a toast, and other failures go to
 * handleError.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.ApiException
import ru.tortatix.krona.data.Sensor

internal suspend fun addSensorToLocation(
    locationId: Int,
    id: String,
    context: Context,
    onLogout: () -> Unit,
    sensors: MutableState<List<Sensor>>,
) {
    try {
        val added = Sensor.parse(Api.addSensor(locationId, id))
        // Only append when no sensor with this device id is listed yet
        if (sensors.value.none { it.deviceId == added.deviceId }) {
            sensors.value = sensors.value + added
        }
    } catch (error: ApiException) {
        when {
            // A 409 (conflict) reply shows the server's message, or the fixed fallback text when
            // that message is null.
            error.code == 409 -> toast(
                context, error.message ?: "Датчик уже существует"
            )
            else -> handleError(context, error, onLogout)
        }
    } catch (error: Exception) {
        handleError(context, error, onLogout)
    }
}
