/*
 * Wraps moveLocation as a function object that takes a location id and the new latitude and
 * longitude, with scope, context, the logout handler and the locations state bound in.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.tortatix.krona.data.Location

/**
 * Marker drag-end callback. Delegates to [moveLocation].
 */
internal class LocationMoveCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onLogout: () -> Unit,
    private val locations: MutableState<List<Location>>,
) : (Int, Double, Double) -> Unit {
    override fun invoke(id: Int, lat: Double, lng: Double) {
        moveLocation(scope, context, onLogout, locations, id, lat, lng)
    }
}
