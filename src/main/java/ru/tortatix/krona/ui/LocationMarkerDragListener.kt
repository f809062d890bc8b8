package ru.tortatix.krona.ui

import androidx.compose.runtime.State
import org.osmdroid.views.overlay.Marker
import ru.tortatix.krona.data.Location

/**
 * osmdroid `Marker.OnMarkerDragListener` that keeps the location id in
 * [dragging] while the marker is dragged and reports the final position
 * through [movedCb] on release.
 */
class LocationMarkerDragListener internal constructor(
    private val dragging: MutableSet<Int>,
    private val loc: Location,
    private val movedCb: State<(Int, Double, Double) -> Unit>,
) : Marker.OnMarkerDragListener {
    override fun onMarkerDragStart(marker: Marker) {
        // Holding the id here lets other code skip updating a marker the user is still dragging.
        dragging += loc.id
    }

    override fun onMarkerDrag(marker: Marker) { /* nothing live - we only care about endpoints */
    }

    override fun onMarkerDragEnd(marker: Marker) {
        // Removed before reporting, so the move callback sees the drag as finished.
        dragging -= loc.id
        // Read through State so the latest callback is used even if it changed after the listener
        // was created.
        movedCb.value(loc.id, marker.position.latitude, marker.position.longitude)
    }
}
