/*
 * Keeps a single Socket.IO connection, authenticated with the session token, and republishes the
 * listed server events as RtEvent values on a shared flow. connect creates the socket only when
 * none exists. disconnect removes the listeners and clears the socket, so a later connect builds a
 * new one. Reconnects are announced as a CONNECTED event with an empty object, but the very first
 * connect is not.
 */
package ru.tortatix.krona.data

import io.socket.client.IO
import io.socket.client.Socket

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.json.JSONObject

object Realtime {
    const val CONNECTED = "connect"

    private var socket: Socket? = null
    // true после первого connect: лишь повторные (реконнект после обрыва сети)
    // шлют CONNECTED. Самый первый connect события не шлёт.
    @Volatile private var everConnected = false
    private val EVENTS = listOf(
        "location_added", "location_updated",
        "scheme_added", "scheme_deleted",
        "sensor_added", "sensor_deleted", "sensor_position_updated", "sensor_reading",
        "sensor_baseline_updated", "sensor_type_updated", "sensor_reallength_updated",
        "sensor_critical_updated", "sensor_colorkey_updated", "sensor_viewsettings_updated",
        "sensor_tiltbaseline_updated", "sensor_tiltcritical_updated", "sensor_invert_updated",
    )

    /**
     * tryEmit never suspends. While subscribers lag by up to 256 events it buffers them; beyond
     * that, events are dropped. With no subscribers, events are discarded.
     */
    private val _events = MutableSharedFlow<RtEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<RtEvent> = _events

    @Synchronized
    fun connect() {
        // Without a token no connection is made. A repeat call while a socket exists does nothing.
        val token = Session.token ?: return
        if (socket != null) return
        // Только polling; токен передаётся в auth.
        val opts = IO.Options.builder()
            .setTransports(arrayOf("polling"))
            .setAuth(mapOf("token" to token))
            .setReconnection(true)
            .setReconnectionDelay(2000)
            .setReconnectionDelayMax(10_000)
            .build()
        val s = IO.socket(Api.BASE, opts)
        s.on(CONNECTED) {
            // Первый connect за сессию событий не шлёт; каждый последующий —
            // восстановление после обрыва.
            if (everConnected) _events.tryEmit(RtEvent(CONNECTED, JSONObject()))
            everConnected = true
        }
        EVENTS.forEach { name ->
            s.on(name) { args ->
                val obj = args.firstOrNull() as? JSONObject ?: return@on
                _events.tryEmit(RtEvent(name, obj))
            }
        }
        s.connect()
        socket = s
    }

    @Synchronized
    fun disconnect() {
        // off() removes every listener before closing, so no handler emits during teardown.
        socket?.let { it.off(); it.disconnect() }
        socket = null
    }
}
