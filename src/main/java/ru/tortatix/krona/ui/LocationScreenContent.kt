/*
 * Renders the location screen body from shared Compose state. While loading it shows a centered
 * spinner; otherwise it shows one lazy list with the image-picking header, the active scheme's
 * section when there is one, a sensors header, one card per sensor and a footer. The same state
 * holders are handed to the child composables, so every section works on the same instances.
 * Tapping a card reports that sensor's device id through onOpenSensor.
 */
package ru.tortatix.krona.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.tortatix.krona.data.Scheme
import ru.tortatix.krona.data.Sensor

/**
 * Bundles the callbacks and state holders that invoke lays out; activeScheme is a plain value
 * fixed at construction, while the MutableState fields are read during composition.
 */
private class LocationScreenContent(
    private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val activeScheme: Scheme?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onLogout: () -> Unit,
    private val onOpenSensor: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val showAddSensor: MutableState<Boolean>,
    private val schemes: MutableState<List<Scheme>>,
    private val uploading: MutableState<Boolean>,
    private val activeSchemeId: MutableState<Int?>,
    private val armedSensor: MutableState<String?>,
    private val sensors: MutableState<List<Sensor>>,
) {

    @Composable
    fun invoke(padding: PaddingValues) {
        if (loading.value) {
            Box(Modifier
                .padding(padding)
                .fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Returning early keeps the list out of composition until loading turns false.
            return
        }
        LazyColumn(modifier = Modifier
            .padding(padding)
            .fillMaxSize()) {
            item {
                PickImageHeader(
                    pickImage = pickImage,
                    showAddSensor = showAddSensor,
                    schemes = schemes,
                    uploading = uploading
                )
            }
            // A null activeScheme drops the scheme section entirely rather than rendering an empty
            // one.
            if (activeScheme != null) {
                item {
                    SchemeSection(
                        scheme = activeScheme,
                        scope = scope,
                        context = context,
                        onLogout = onLogout,
                        schemes = schemes,
                        activeSchemeId = activeSchemeId,
                        armedSensor = armedSensor,
                        sensors = sensors
                    )
                }
            }
            item {
                SensorsHeader(sensors = sensors)
            }
            // Reading the list once keeps the size, keys and item lookups of this pass consistent
            // even if sensors.value is replaced meanwhile.
            val currentSensors = sensors.value
            // Keys are device ids, so cards keep their identity when the list changes; LazyColumn
            // throws on duplicate keys, which the duplicate check in addSensorToLocation helps
            // avoid.
            items(currentSensors.size, key = { currentSensors[it].deviceId }) { idx ->
                val sensor = currentSensors[idx]
                SensorCard(sensor) { onOpenSensor(sensor.deviceId) }
            }
            item {
                footer()
            }
        }
    }
}
