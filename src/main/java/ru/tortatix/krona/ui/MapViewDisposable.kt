package ru.tortatix.krona.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.osmdroid.views.MapView

/**
 * Removes the lifecycle observer and detaches the MapView when the effect is disposed.
 */
class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Observer is removed first so no lifecycle event reaches a detached map.
        lifecycle.removeObserver(observer)
        mapView.onDetach()
    }
}
