/*
 * Renders the screen for one location: it loads the location, its schemes and its sensors through
 * Api, keeps them as remembered Compose state, and then patches that state from realtime events.
 * To place a sensor, the user picks a scheme tab, arms an unplaced sensor, and taps the scheme
 * image. The tap becomes a percent coordinate that placeSensor sends, and the server reply is
 * merged back into the sensor list. A new scheme image is downscaled and re-encoded by
 * compressScheme on a background dispatcher before upload. The sensor list and the armed sensor
 * are held as MutableState objects so that helpers outside the composable can write to them.
 */
package ru.tortatix.krona.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Calc
import ru.tortatix.krona.data.Location
import ru.tortatix.krona.data.Realtime
import ru.tortatix.krona.data.Scheme
import ru.tortatix.krona.data.Sensor

/**
 * Caps how many schemes a location can have on this screen: once the list reaches 7, the add chip
 * in LocationScreen and the add button in PickImageHeader are not shown.
 */
private const val MAX_SCHEMES = 7

@Composable
fun LocationScreen(
    locationId: Int,
    onBack: () -> Unit,
    onOpenSensor: (String) -> Unit,
    onOpenModem: () -> Unit,
    onLogout: () -> Unit,
) {
    // Captured here because the dialogs, upload and placement helpers use it later from coroutines
    // and callbacks, where composition locals cannot be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var location by remember { mutableStateOf<Location?>(null) }
    var schemes by remember { mutableStateOf<List<Scheme>>(emptyList()) }
    // Kept as the MutableState object, not only as a delegated var, so that placeSensor and
    // addSensorToLocation can replace the list from outside this composable.
    val sensorsState = remember { mutableStateOf<List<Sensor>>(emptyList()) }
    var sensors by sensorsState
    var activeSchemeId by remember { mutableStateOf<Int?>(null) }

    /** Датчик, выбранный для размещения на активной схеме. */
    val armedState = remember { mutableStateOf<String?>(null) }
    // Only one sensor is armed at a time: it holds a device id, and setting a new id replaces the
    // previous one.
    var armedSensor by armedState

    // Starts true and is set false only after a load attempt ends, whether it succeeded or failed.
    // Until then the "no scheme" and "no sensors" texts stay hidden, so they do not flash before
    // the data arrives.
    var loading by remember { mutableStateOf(true) }
    var uploading by remember { mutableStateOf(false) }

    var renameOpen by remember { mutableStateOf(false) }
    var addSensorOpen by remember { mutableStateOf(false) }
    // Holds the running load so that a second request does not start while one is still in flight.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Falls back to the first scheme when nothing is selected or the selected id no longer exists,
    // for example after a scheme_deleted event clears it. It is null only when the list is empty.
    val activeScheme = schemes.firstOrNull { it.id == activeSchemeId } ?: schemes.firstOrNull()

    fun loadLocation() {
        // Both the initial LaunchedEffect and every realtime CONNECTED event call this. If they
        // overlap, the later call is dropped rather than starting a parallel request.
        if (loadJob?.isActive == true) return
        loadJob = scope.launch {
            try {
                val data = Api.location(locationId)
                // All three lists are replaced together from one response, so a reload discards
                // any changes applied earlier by realtime events.
                location = data.location
                schemes = data.schemes
                sensors = data.sensors
            } catch (t: Exception) {
                handleError(context, t, onLogout)
            } finally {
                loading = false
            }
        }
    }

    LaunchedEffect(locationId) { loadLocation() }

    /**
     * Live-канал: на connect состояние локации перезагружается,
     * остальные события применяются к текущему состоянию.
     */
    RealtimeEffect(
        kinds = arrayOf(
            Realtime.CONNECTED,
            "location_updated",
            "sensor_added",
            "sensor_deleted",
            "sensor_position_updated",
            "scheme_added",
            "scheme_deleted",
            "sensor_reading",
            "sensor_baseline_updated",
            "sensor_type_updated",
            "sensor_tiltbaseline_updated",
        ),
    ) { event ->
        val payload = event.data
        when (event.name) {
            // A reconnect may have missed events, so the whole state is reloaded instead of
            // patched.
            Realtime.CONNECTED -> loadLocation()

            "location_updated" ->
                if (payload.optInt("id") == locationId) location = location?.merge(payload)

            "sensor_reading" ->
                if (payload.optInt("location_id", -1) == locationId) {
                    // A reading is applied only when its location_id matches this screen. The -1
                    // fallback means a reading without location_id is ignored.
                    val deviceId = payload.optString("device_id")
                    sensors = sensors.map { if (it.deviceId == deviceId) it.merge(payload) else it }
                }

            "scheme_added" ->
                if (payload.optInt("location_id") == locationId) {
                    val scheme = Scheme.parse(payload)
                    // The id check avoids a duplicate tab when uploadScheme has already added the
                    // same scheme from its own response.
                    if (schemes.none { it.id == scheme.id }) schemes += scheme
                    // Only the first scheme to arrive is auto-selected; later additions do not
                    // change the user's current tab.
                    if (activeSchemeId == null) activeSchemeId = scheme.id
                }

            "scheme_deleted" -> {
                val deletedId = payload.optInt("scheme_id")
                // No location check is made here: a scheme id that is not in this list just leaves
                // the list unchanged.
                schemes = schemes.filter { it.id != deletedId }
                sensors = sensors.map {
                    // Sensors on the deleted scheme lose their scheme and coordinates, so they
                    // move back into the UnplacedSensors row and can be placed again.
                    if (it.schemeId == deletedId) it.copy(schemeId = null, schemeX = null, schemeY = null) else it
                }
                // Clearing the id lets activeScheme fall back to the first remaining scheme.
                if (activeSchemeId == deletedId) activeSchemeId = null
            }

            "sensor_added" ->
                if (payload.optInt("location_id") == locationId) {
                    val sensor = Sensor.parse(payload)
                    // Deduplicated by device_id, so a sensor already added by addSensorToLocation
                    // is not listed twice.
                    if (sensors.none { it.deviceId == sensor.deviceId }) sensors += sensor
                }

            "sensor_deleted" ->
                if (payload.optInt("location_id") == locationId) {
                    val deviceId = payload.optString("device_id")
                    sensors = sensors.filter { it.deviceId != deviceId }
                    // Disarms a removed sensor so that a later tap on the scheme does not try to
                    // place a device that no longer exists.
                    if (armedSensor == deviceId) armedSensor = null
                }

            // Остальные sensor-события несут device_id — обобщённый merge.
            else -> {
                val deviceId = payload.optString("device_id")
                // No location check is made in this branch; only sensors already in this list with
                // the same device_id change, so events for other devices leave the list as it was.
                sensors = sensors.map { if (it.deviceId == deviceId) it.merge(payload) else it }
            }
        }
    }

    fun uploadScheme(uri: Uri) {
        // Set before the coroutine starts so the add chip shows its loading label at once. The
        // finally block resets it even on the early return for an unreadable file.
        uploading = true
        scope.launch {
            try {
                // Decoding and recompressing a large image would freeze the screen on the main thread.
                val jpeg = withContext(Dispatchers.Default) { compressScheme(context, uri) }
                // compressScheme returns null when the picked file cannot be decoded; the user
                // gets an alert and nothing is sent.
                if (jpeg == null) {
                    alertError(context, "Не удалось прочитать файл")
                    return@launch
                }
                val scheme = Scheme.parse(Api.uploadScheme(locationId, jpeg))
                // Checked by id as scheme_added does, since that event may arrive before this
                // answer.
                if (schemes.none { it.id == scheme.id }) schemes += scheme
                // The uploaded scheme becomes the visible tab even if scheme_added already
                // inserted it.
                activeSchemeId = scheme.id
            } catch (t: Exception) {
                handleError(context, t, onLogout)
            } finally {
                uploading = false
            }
        }
    }

    // The photo picker returns a null uri when the user cancels, and in that case no upload
    // starts.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) uploadScheme(uri) }

    Scaffold(
        topBar = {
            KronaTopBar(
                title = location?.name ?: "Загрузка…",
                onBack = onBack,
                onLogout = onLogout,
                actions = {
                    val current = location
                    if (current?.hasModem == true) {
                        // The modem button appears only for locations whose data reports a modem;
                        // the icon shows the modem's online flag.
                        IconButton(onClick = onOpenModem) {
                            SimIcon(on = current.modemOnline)
                        }
                    }
                    if (current != null) {
                        // The rename action is offered only once the location has loaded, because
                        // the dialog needs the current name.
                        IconButton(onClick = { renameOpen = true }) {
                            Icon(
                                painter = kronaIcon("pencil", 20),
                                contentDescription = "Переименовать",
                                tint = Color.White,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                },
            )
        },
        containerColor = KronaColors.bg,
    ) { inner ->
        Column(
            Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Активная схема.
            val current = activeScheme
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (current != null) {
                    Text(
                        "${SchemeKind.tag(current.kind)} ${current.name}",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The prompt is shown while a sensor is armed, telling the user that the next
                    // tap on the scheme places it.
                    if (armedSensor != null) {
                        Text(
                            "Нажмите на место размещения датчика",
                            color = KronaColors.blue,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only sensors assigned to this scheme are drawn. In onPlace, the elvis return
                    // skips placement when nothing is armed, and the scheme id is taken from the
                    // scheme shown when the tap happens.
                    SchemeView(
                        scheme = current,
                        sensors = sensors.filter { it.schemeId == current.id },
                        armed = armedSensor,
                        onDotClick = onOpenSensor,
                        onPlace = { x, y -> placeSensor(scope, armedState, context, onLogout, sensorsState, armedSensor ?: return@SchemeView, current.id, x, y) },
                    )
                } else if (!loading) {
                    // Shown only after loading has finished and there is still no scheme to
                    // display.
                    Text(
                        "Схема не загружена. Выберите файл (скан, рисунок, фото).",
                        color = KronaColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Вкладки схем.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The selected state is compared with activeScheme, not activeSchemeId, so the
                    // fallback first scheme is highlighted even when no id is stored.
                    schemes.forEach { scheme ->
                        FilterChip(
                            selected = scheme.id == activeScheme?.id,
                            onClick = { activeSchemeId = scheme.id },
                            label = { Text("${SchemeKind.tag(scheme.kind)} ${scheme.name}") },
                        )
                    }
                    // For example, with 6 schemes the add chip is still shown; after a seventh
                    // upload it disappears.
                    if (schemes.size < MAX_SCHEMES) {
                        FilterChip(
                            selected = false,
                            onClick = {
                                pickImage.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            },
                            label = { Text(if (uploading) "Загрузка…" else "+ Добавить") },
                        )
                    }
                }

                // Датчики без позиции.
                UnplacedSensors(
                    sensors = sensors.filter { it.schemeId == null },
                    armed = armedSensor,
                    onToggle = { deviceId ->
                        armedSensor = if (armedSensor == deviceId) null else deviceId
                    },
                )

                // Opens the device-id dialog below; the request itself is sent only when that
                // dialog is confirmed.
                Button(onClick = { addSensorOpen = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Добавить датчик", maxLines = 1)
                }

                // Every sensor of the location gets a card, whether or not it is placed on a
                // scheme.
                sensors.forEach { sensor ->
                    SensorCard(sensor = sensor, onOpen = { onOpenSensor(sensor.deviceId) })
                }
                // Shown only after loading ends, so an empty list during the first load shows
                // nothing.
                if (!loading && sensors.isEmpty()) {
                    Text(
                        "На этом объекте ещё нет датчиков — добавьте устройство.",
                        color = KronaColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
        }
    }

    // Переименование.
    location?.let { loc ->
        if (renameOpen) {
            // Rendered only while renameOpen is set and a location is loaded; the current name is
            // the initial text.
            TextInputDialog(
                title = "Переименовать объект",
                initial = loc.name,
                placeholder = "Новое название/адрес объекта",
                hint = "Координаты при переименовании не меняются — точку можно поправить на карте в списке объектов.",
                onConfirm = { newName ->
                    renameOpen = false
                    if (newName.isNotEmpty() && newName != loc.name) {
                        // Empty names and unchanged names are skipped, so no request is sent for
                        // them. The dialog is already closed before the request runs.
                        scope.launch {
                            try {
                                // Merges into the latest location value, not into the loc captured
                                // when the dialog opened, so realtime changes made meanwhile are
                                // kept.
                                location = location?.merge(Api.renameLocation(locationId, newName))
                            } catch (t: Exception) {
                                handleError(context, t, onLogout)
                            }
                        }
                    }
                },
                onDismiss = { renameOpen = false },
            )
        }
    }

    if (addSensorOpen) {
        TextInputDialog(
            title = "Новый датчик",
            initial = "",
            placeholder = "ID датчика",
            confirmLabel = "Добавить",
            hint = "Положение датчика задаётся позже касанием по схеме объекта.",
            onConfirm = { deviceId ->
                if (deviceId.isNotEmpty()) {
                    // The dialog closes only for a non-empty id; confirming an empty field leaves
                    // it open.
                    addSensorOpen = false
                    // The state holder is passed in so the helper can write the new sensor into
                    // the shared list.
                    scope.launch { addSensorToLocation(locationId, deviceId, context, onLogout, sensorsState) }
                }
            },
            onDismiss = { addSensorOpen = false },
        )
    }
}

/**
 * Draws one scheme image with its placed sensors as dots. While a sensor is armed, a tap on the
 * image is converted into percent coordinates and passed to onPlace.
 */
@Composable
internal fun SchemeView(
    scheme: Scheme,
    sensors: List<Sensor>,
    armed: String?,
    onDotClick: (String) -> Unit,
    onPlace: (Double, Double) -> Unit,
) {
    // Рендерим картинку через painter: состояние загрузки берётся из painter.state.
    val painter = rememberAsyncImagePainter(Api.imageUrl(scheme.imagePath))
    val painterState = painter.state
    // The intrinsic size is unspecified or zero until the image loads, so a 4:3 box is used until
    // the real width-to-height ratio is known.
    val intrinsic = painter.intrinsicSize
    val aspectRatio = if (
        intrinsic != Size.Unspecified && intrinsic.width > 0f && intrinsic.height > 0f
    ) intrinsic.width / intrinsic.height else 4f / 3f
    // The box takes the image's aspect ratio, and ContentScale.FillBounds makes the picture fill
    // it exactly. This keeps a percent of box size equal to the same percent of the image.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(6.dp))
            .background(KronaColors.light)
            // Тап работает всегда: с выбранным датчиком ставит его в точку,
            // без — тап по метке открывает датчик.
            .border(
                if (armed != null) 2.dp else 0.dp,
                if (armed != null) KronaColors.blue else Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .pointerInput(armed, scheme.id) {
                // The pointerInput keys restart this detector when the armed sensor or the scheme
                // changes; otherwise the lambda would keep the armed value from an earlier
                // composition.
                detectTapGestures { offset ->
                    if (armed == null) return@detectTapGestures
                    // size and offset are both in pixels. For example, a tap at x = 150 on a
                    // 300-pixel-wide box gives 50.0. Clamping keeps edge taps inside 0 to 100.
                    val x = (offset.x / size.width * 100.0).coerceIn(0.0, 100.0)
                    val y = (offset.y / size.height * 100.0).coerceIn(0.0, 100.0)
                    onPlace(x, y)
                }
            },
    ) {
        Image(
            painter = painter,
            contentDescription = "Схема",
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        // The spinner covers both the Loading and Empty states. Error shows a message, and a
        // successful image needs no overlay.
        when (painterState) {
            is AsyncImagePainter.State.Loading, is AsyncImagePainter.State.Empty ->
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            is AsyncImagePainter.State.Error ->
                Text(
                    "Не удалось загрузить схему",
                    color = KronaColors.redDark,
                    modifier = Modifier.align(Alignment.Center),
                )
            else -> Unit
        }

        // Метки размещённых датчиков; координаты на схеме в процентах.
        val boxW = maxWidth
        val boxH = maxHeight
        val dot = 18.dp
        sensors.forEach { sensor ->
            val isArmed = armed == sensor.deviceId
            // This converts the stored percents back to dp and subtracts half the dot size so the
            // dot is centred on the point. For example, schemeX 50 in a 300 dp box gives 150 − 9 =
            // 141 dp. It expects every sensor passed in to carry both coordinates.
            Column(
                Modifier.offset(
                    x = boxW * (sensor.schemeX!! / 100.0).toFloat() - dot / 2,
                    y = boxH * (sensor.schemeY!! / 100.0).toFloat() - dot / 2,
                ),
            ) {
                // A dot's own click always opens the sensor, whether or not a sensor is armed.
                Box(
                    modifier = Modifier
                        .size(dot)
                        .shadow(3.dp, CircleShape)
                        .background(
                            if (isArmed) KronaColors.blue else KronaColors.red,
                            CircleShape,
                        )
                        .border(2.dp, Color.White, CircleShape)
                        .clickable { onDotClick(sensor.deviceId) },
                )
                // The device id label sits directly under its dot, on a dark translucent
                // background so it stays readable over the scheme.
                Text(
                    sensor.deviceId,
                    color = Color.White,
                    fontSize = 9.sp,
                    modifier = Modifier
                        .background(KronaColors.dark.copy(alpha = 0.8f), RoundedCornerShape(3.dp))
                        .padding(horizontal = 3.dp),
                )
            }
        }
    }
}

/** Датчики без размещения на схеме + режим «поставить». */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun UnplacedSensors(
    sensors: List<Sensor>,
    armed: String?,
    onToggle: (String) -> Unit,
) {
    // When every sensor already has a scheme, only the hint is shown and no buttons are drawn.
    if (sensors.isEmpty()) {
        Hint("Все датчики размещены на схеме")
        return
    }
    Hint("Датчики без схемы — нажмите «Отметить», затем коснитесь нужной схемы:")
    // FlowRow wraps the buttons onto more lines when there are too many for one row.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        sensors.forEach { sensor ->
            val isArmed = armed == sensor.deviceId
            // Each button toggles arming for its sensor through onToggle. The armed sensor is
            // drawn filled blue with a ✕ mark, which signals that tapping it again disarms it.
            OutlinedButton(
                onClick = { onToggle(sensor.deviceId) },
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (isArmed) KronaColors.blue else Color.Transparent,
                    contentColor = if (isArmed) Color.White else KronaColors.dark,
                ),
            ) {
                Text(if (isArmed) "${sensor.deviceId} ✕" else sensor.deviceId, maxLines = 1)
            }
        }
    }
}

/** Карточка датчика. Полные данные — на экране датчика. */
@Composable
internal fun SensorCard(sensor: Sensor, onOpen: () -> Unit) {
    // Shows a summary of one sensor's readings; the button hands navigation to the sensor screen
    // through onOpen.
    SectionCard(null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sensor.deviceId, color = KronaColors.dark, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(
                    sensor.sensorType ?: "Тип не задан",
                    color = KronaColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(onClick = onOpen) { Text("Открыть", maxLines = 1) }
        }
        KeyValue("Начальное значение (поршень)", fmtNum(sensor.baseline))
        // The current value and the deviation come from Calc, not from raw fields of the sensor.
        KeyValue("Текущее значение (поршень)", fmtNum(Calc.sensorCurrent(sensor)))
        KeyValue("Отклонение (мм)", fmtNum(Calc.liveDeviation(sensor)))
        KeyValue("Температура (°C)", fmtNum(sensor.temperature, 1))
        KeyValue("Напряжение (В)", fmtNum(sensor.voltage))
        KeyValue("Наклон X (°)", fmtTilt(sensor.tiltX))
        KeyValue("Наклон Y (°)", fmtTilt(sensor.tiltY))
        // A dash is shown only when both tilt baselines are missing; if just one is missing,
        // fmtNum formats that one alone.
        KeyValue(
            "Начальное значение (X, Y)",
            if (sensor.tiltXBaseline == null && sensor.tiltYBaseline == null) "—"
            else "(${fmtNum(sensor.tiltXBaseline, 1)}, ${fmtNum(sensor.tiltYBaseline, 1)})",
        )
        KeyValue("Время последних данных", fmtTime(sensor.readingAt))
    }
}

/**
 * Сжимает скан/схему перед отправкой: уменьшает до [maxWidth] по ширине
 * и перекодирует в JPEG с заданным качеством. EXIF-ориентация учитывается
 * через [ExifInterface].
 *
 * null — файл не читается или не декодируется.
 */
internal fun compressScheme(context: Context, uri: Uri, maxWidth: Int = 1920, quality: Int = 82): ByteArray? {
    val resolver = context.contentResolver

    // inJustDecodeBounds makes this first pass read only the image dimensions without allocating
    // pixels. Each pass opens a fresh stream because decoding consumes it.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // outWidth stays non-positive when the stream cannot be opened or the data is not an image,
    // and that case returns null.
    if (bounds.outWidth <= 0) return null

    var sample = 1
    // Picks the largest power of two that keeps the decoded width at or above maxWidth. For
    // example, 8000 px wide: 4000 ≥ 1920 gives 2, 2000 ≥ 1920 gives 4, and 1000 stops the loop, so
    // the image is decoded about 2000 px wide.
    while (bounds.outWidth / (sample * 2) >= maxWidth) sample *= 2

    val sampled = resolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null

    // Only the three rotation tags are honoured; any other orientation value, or an unreadable
    // EXIF block, leaves the image unrotated.
    val degrees = try {
        resolver.openInputStream(uri)?.use { stream ->
            when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
    } catch (e: Exception) {
        0f
    }

    // Rotation happens before the width check, so for a 90° or 270° photo the limit applies to the
    // width after rotation.
    var bitmap = if (degrees != 0f) {
        val m = Matrix().apply { postRotate(degrees) }
        Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, m, true)
    } else sampled

    // Scales the image down to exactly maxWidth, keeping its proportions. The product is computed
    // as a Long so a large height times maxWidth cannot overflow Int. For example, 2000×1500
    // becomes 1920×1440.
    if (bitmap.width > maxWidth) {
        bitmap = Bitmap.createScaledBitmap(
            bitmap,
            maxWidth,
            (bitmap.height.toLong() * maxWidth / bitmap.width).toInt(),
            true,
        )
    }

    // The bitmap is encoded as JPEG at the given quality into memory, and the bytes are returned
    // for upload.
    return ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        out.toByteArray()
    }
}

/** Ставит датчик на схему в точку x, y (проценты) и вливает ответ сервера в список. */
internal fun placeSensor(
    scope: CoroutineScope,
    armedSensor: MutableState<String?>,
    context: Context,
    onLogout: () -> Unit,
    sensors: MutableState<List<Sensor>>,
    deviceId: String,
    schemeId: Int,
    x: Double,
    y: Double,
) {
    // Disarming before the request hides the prompt and stops a second tap from sending the same
    // sensor again. If the request fails, the sensor stays unarmed and keeps its old position.
    armedSensor.value = null
    scope.launch {
        try {
            val updated = Api.setSchemePosition(deviceId, schemeId, x, y)
            // Only the sensor with the placed device id is replaced, by merging the server's
            // reply, which carries the stored scheme and coordinates.
            sensors.value = sensors.value.map { if (it.deviceId == deviceId) it.merge(updated) else it }
        } catch (t: Exception) {
            handleError(context, t, onLogout)
        }
    }
}

/** Кнопки над схемой: добавить схему (пока их меньше MAX_SCHEMES) и добавить датчик. */
@Composable
internal fun PickImageHeader(
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    showAddSensor: MutableState<Boolean>,
    schemes: MutableState<List<Scheme>>,
    uploading: MutableState<Boolean>,
) {
    // Shows the two actions side by side, as state-holder-driven versions of the controls in
    // LocationScreen.
    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (schemes.value.size < MAX_SCHEMES) {
            // Disabled while an upload runs, so only one scheme file is picked at a time from this
            // button.
            OutlinedButton(
                onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !uploading.value,
            ) { Text(if (uploading.value) "Загрузка…" else "+ Схема", maxLines = 1) }
        }
        Button(onClick = { showAddSensor.value = true }) { Text("Добавить датчик", maxLines = 1) }
    }
}

/**
 * Forwards all arguments to SchemeSectionItem and invokes the result with this LazyItemScope as
 * the receiver.
 */
@Composable
internal fun LazyItemScope.SchemeSection(
    scheme: Scheme,
    scope: CoroutineScope,
    context: Context,
    onLogout: () -> Unit,
    schemes: MutableState<List<Scheme>>,
    activeSchemeId: MutableState<Int?>,
    armedSensor: MutableState<String?>,
    sensors: MutableState<List<Sensor>>,
) = SchemeSectionItem(scheme, scope, context, onLogout, schemes, activeSchemeId, armedSensor, sensors)(this)

/**
 * Forwards the sensor state to SensorReadingsItem, calling the result with this item scope.
 */
@Composable
internal fun LazyItemScope.SensorsHeader(sensors: MutableState<List<Sensor>>) = SensorReadingsItem(sensors)(this)

/**
 * Adds fixed empty space after the last item.
 */
@Composable
internal fun footer() = Spacer(Modifier.height(24.dp))
