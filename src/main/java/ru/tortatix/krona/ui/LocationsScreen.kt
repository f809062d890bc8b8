/*
 * Shows the locations on a map above a list, lets the user open a location, rename it, or drag its
 * map marker to save new coordinates. A single state list, locations, is replaced whole by the
 * loader, by realtime add and update events, by coordinate saves and by renames. loadLocations
 * runs when the screen opens and again on every Realtime reconnect, and it skips the call if a
 * load is still running. The map keeps one marker per location id across recompositions, and it
 * moves markers in place instead of building new ones.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Location
import ru.tortatix.krona.data.Realtime

/** Список объектов с картой: открыть, переименовать, передвинуть точку. */
@Composable
fun LocationsScreen(onLocationClick: (Int) -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every writer assigns a new list here and never changes the old one, so Compose sees each
    // change.
    val locations = remember { mutableStateOf<List<Location>>(emptyList()) }
    // Starts as true, so the first frame shows a spinner instead of the empty-list message.
    val loading = remember { mutableStateOf(true) }
    // Holds the running load so loadLocations can tell that a request is already in progress.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // A non-null value opens the rename dialog for that location.
    val renaming = remember { mutableStateOf<Location?>(null) }
    // The callback is wrapped in a State, so drag listeners that are already attached to markers
    // read the newest callback through it.
    val moved = rememberUpdatedState(LocationMoveCallback(scope, context, onLogout, locations))

    // Because the key is Unit, this runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { loadLocations(scope, loadJob, context, onLogout, locations, loading) }

    // Only this list takes added and changed locations; a reconnect reloads what was missed.
    RealtimeEffect(Realtime.CONNECTED, "location_added", "location_updated") { event ->
        when (event.name) {
            // After a reconnect the list is reloaded to pick up events sent while offline; if a
            // load is already running, nothing more is sent.
            Realtime.CONNECTED -> loadLocations(scope, loadJob, context, onLogout, locations, loading)
            "location_added" -> {
                // The event payload is parsed the same way as an entry from the loaded list.
                val added = Location.parse(event.data)
                // An added location whose id is already in the list is dropped, for example one a
                // racing reload already brought in, so ids stay unique.
                if (locations.value.none { it.id == added.id }) locations.value += added
            }
            else -> {
                // Only the entry with the event's id is merged and every other entry is kept as it
                // is; an id that is not in the list changes nothing.
                val id = event.data.optInt("id")
                // merge is used so that fields missing from the event keep their current values,
                // as DataRulesTest checks.
                locations.value = locations.value.map { if (it.id == id) it.merge(event.data) else it }
            }
        }
    }

    // This is rebuilt only when onLogout, scope or context changes; the state holders passed to it
    // are remembered objects, so they stay the same.
    val topBar = remember(onLogout, scope, context) {
        LocationsTopBarContent(onLogout, scope, context, loadJob, locations, loading)
    }
    // Called from a lambda: passed as the function value itself, its composable invoke is not found.
    Scaffold(topBar = { topBar() }, containerColor = KronaColors.bg) { inner ->
        val items = locations.value
        // The map has a fixed height at the top, then an optional status line, then the list fills
        // the rest of the screen.
        Column(Modifier.padding(inner).fillMaxSize()) {
            // The map receives the same items as the list, so markers and rows always come from
            // one snapshot.
            LocationsMap(items, moved)
            // A spinner shows only when the list is empty during a load; during a reload a
            // non-empty list stays on screen with no spinner.
            if (items.isEmpty()) {
                if (loading.value) {
                    CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
                } else {
                    Text("Нет доступных объектов", color = KronaColors.muted, modifier = Modifier.padding(16.dp))
                }
            }
            // The row content is built once per composition and then called for each index.
            val row = LocationItemContent(items, onLocationClick, renaming)
            LazyColumn(Modifier.fillMaxSize()) {
                // The list keys its items by location id, so rows follow their location when the
                // list is replaced.
                items(
                    items.size,
                    key = LocationItemsKey({ it.id }, items),
                    contentType = LocationItemsContentType(LocationItemsDefaultContentType, items),
                ) { idx -> row(this, idx) }
            }
        }
    }

    // Both confirm and dismiss clear renaming first, so the dialog closes before any request is
    // made.
    renaming.value?.let { loc ->
        TextInputDialog(
            title = "Переименовать объект",
            initial = loc.name,
            placeholder = "Новое название/адрес объекта",
            hint = "Координаты при переименовании не меняются — точку можно передвинуть на карте.",
            onConfirm = { newName ->
                renaming.value = null
                // An empty or unchanged name sends nothing, as on the location screen.
                if (newName.isNotEmpty() && newName != loc.name) {
                    // The rename runs in the screen's scope, so it is cancelled if the screen
                    // leaves composition.
                    scope.launch { applyLocationRename(loc, newName, context, onLogout, locations) }
                }
            },
            onDismiss = { renaming.value = null },
        )
    }
}

/** Карта объектов: маркер на каждый объект; перетаскивание маркера сохраняет координаты. */
@Composable
private fun LocationsMap(items: List<Location>, moved: State<(Int, Double, Double) -> Unit>) {
    val context = LocalContext.current
    // The MapView is created once and kept for as long as the screen is composed. It uses zoom 10
    // on a fixed starting point until data arrives.
    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(10.0)
            controller.setCenter(GeoPoint(59.9343, 30.3351))
        }
    }
    // Markers by location id. This map must stay in step with map.overlays, so every add and
    // remove below touches both.
    val markers = remember { mutableMapOf<Int, Marker>() }
    // Ids being dragged right now. The set is shared with each marker's drag listener, and the
    // update below leaves those markers where they are.
    val dragging = remember { mutableSetOf<Int>() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The osmdroid MapView needs onResume and onPause from the host lifecycle. The effect is keyed
    // on the lifecycle and the view, so it attaches again if either one changes.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) mapView.onResume()
            if (event == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
        // The observer is added before the disposable is returned, so the disposable always has an
        // observer to remove.
        lifecycle.addObserver(observer)
        MapViewDisposable(lifecycle, observer, mapView)
    }
    // The update block runs on first layout and again whenever the items it reads change.
    AndroidView({ mapView }, Modifier.fillMaxWidth().height(220.dp)) { map ->
        val firstFill = markers.isEmpty()
        // The set of current ids is what decides which markers are now stale.
        val ids = items.map { it.id }.toSet()
        // A marker whose location has left the list is taken out of both the id map and the
        // overlays; markers.remove returns the marker that overlays.remove then drops.
        markers.keys.filter { it !in ids }.forEach { map.overlays.remove(markers.remove(it)) }
        // Markers are moved in place rather than rebuilt, so a drag in progress is not cut off.
        items.forEach { loc ->
            val marker = markers.getOrPut(loc.id) {
                // A location seen for the first time gets a draggable marker, which is added to
                // the overlays once.
                Marker(map).apply {
                    isDraggable = true
                    // The bottom-center anchor puts the pin's tip on the location's coordinate.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    map.overlays.add(this)
                }
            }
            marker.title = loc.name
            // The listener is replaced on every update so that it holds the current loc, not the
            // one from when the marker was created.
            marker.setOnMarkerDragListener(LocationMarkerDragListener(dragging, loc, moved))
            // A marker being dragged is not moved, so new data arriving mid-drag does not pull it
            // out from under the finger.
            if (loc.id !in dragging) marker.position = GeoPoint(loc.lat, loc.lng)
        }
        // The map is centered only on the first fill, so later updates leave the view where the
        // user put it. For example, the list is empty at start, then three locations arrive:
        // markers is still empty, firstFill is true, and the map centers on the first location.
        if (firstFill && items.isNotEmpty()) map.controller.setCenter(GeoPoint(items[0].lat, items[0].lng))
        map.invalidate()
    }
}

/** Перезагрузка списка; повторный вызов во время загрузки ничего не делает. */
internal fun loadLocations(
    scope: CoroutineScope,
    loadJob: MutableState<Job?>,
    context: Context,
    onLogout: () -> Unit,
    locations: MutableState<List<Location>>,
    loading: MutableState<Boolean>,
) {
    // For example, a reconnect during the first load returns here, so no second request is sent.
    if (loadJob.value?.isActive == true) return
    loadJob.value = scope.launch {
        // loading is set inside the job, and finally clears it again after success, failure or
        // cancellation.
        loading.value = true
        try {
            // The server's list replaces the local one whole, including any realtime merges made
            // while the request was in flight.
            locations.value = Api.locations()
        } catch (e: Exception) {
            // handleError ignores cancellation, logs out on 401, and shows other failures in a
            // dialog.
            handleError(context, e, onLogout)
        } finally {
            loading.value = false
        }
    }
}

/** Сохраняет новые координаты объекта и вливает ответ сервера в список. */
internal fun moveLocation(
    scope: CoroutineScope,
    context: Context,
    onLogout: () -> Unit,
    locations: MutableState<List<Location>>,
    id: Int,
    lat: Double,
    lng: Double,
) {
    // The marker has already been dropped at its new place; this saves the position and then
    // refreshes the list entry.
    scope.launch {
        try {
            val json = Api.setCoords(id, lat, lng)
            // Only the moved entry is merged with the server's answer, and other entries are kept
            // as they are.
            locations.value = locations.value.map { if (it.id == id) it.merge(json) else it }
        } catch (e: Exception) {
            handleError(context, e, onLogout)
        }
    }
}

@Composable
internal fun LocationRow(loc: Location, onOpenLocation: () -> Unit, onRenameLocation: () -> Unit) {
    // A tap on the card opens the location, while the pencil button handles renaming on its own.
    Card(
        onClick = onOpenLocation,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(loc.name, color = KronaColors.dark, fontWeight = FontWeight.Bold)
                // The address line is drawn only when the address is non-empty.
                if (loc.address.isNotEmpty()) Hint(loc.address)
                Text("Датчиков: ${loc.sensorCount}", color = KronaColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onRenameLocation) {
                // "pencil" is the only name kronaIcon knows; any other name throws.
                Icon(kronaIcon("pencil", 20), contentDescription = "Переименовать", tint = KronaColors.blue)
            }
        }
    }
}

@Composable
internal fun LocationsScreenIcon() {
    // A refresh glyph; whoever places this icon handles its click.
    Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
}
