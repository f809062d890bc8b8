package ru.tortatix.krona.data

import org.json.JSONObject

/** Realtime-событие: имя и payload. */
data class RtEvent(val name: String, val data: JSONObject)
