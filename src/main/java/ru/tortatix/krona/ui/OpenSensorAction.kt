/*
 * Callback that passes the captured sensor's deviceId to onOpenSensor when invoked.
 */
package ru.tortatix.krona.ui

import ru.tortatix.krona.data.Sensor

internal class OpenSensorAction(
    private val onOpenSensor: (String) -> Unit,
    private val sensor: Sensor
) : () -> Unit {
    override fun invoke() {
        onOpenSensor(this.sensor.deviceId)
    }
}
