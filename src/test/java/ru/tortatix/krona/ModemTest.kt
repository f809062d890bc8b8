package ru.tortatix.krona

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The modem's GAP overview, reached from location 1's modem button. */
// Tall enough for every card to be composed; the width stays at the default (see SensorTest).
@Config(qualifiers = "h2000dp")
class ModemTest : AppTest() {
    // ВМФ lands on location 1, whose top bar carries the modem button.
    private fun openModem() {
        startAs("ВМФ", "vmf-2024")
        waitDescription("Модем на связи")
        compose.onNodeWithContentDescription("Модем на связи").performClick()
        waitText("CLR SIGNAL")
    }

    /** Device ids and values of the cards, top to bottom, without captions and error line. */
    private fun cards() = texts().let { it.drop(it.indexOf("Обновление каждые 10 сек") + 1) }
        .filter { it !in setOf("CLR SIGNAL", "ИК-18КО", "ИК-20КО") && !it.startsWith("Ошибка") }

    /**
     * One decimal, comma separator, a dash for null. Example: 25.04 gives "25,0" and -0.26 gives
     * "-0,3".
     */
    private fun JSONObject.value(key: String) =
        if (isNull(key)) "—" else String.format(Locale.US, "%.1f", getDouble(key)).replace('.', ',')

    // The poll waits 10 s on the main looper, whose clock moves only when told to.
    private fun nextPoll(text: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitText(text)
    }

    @Test
    fun oneCardPerDeviceWithItsNewestRecordNewestFirst() {
        // A fresh reading, so KR-1003 holds the newest record and its card comes first.
        server.call("POST", "/api/readings", JSONObject().put("device_id", "KR-1003").put("current_value", 25.04).put("tilt_x", -0.26))
        openModem()
        val gap = server.call("GET", "/api/modem/gap", token = server.token("ВМФ", "vmf-2024")).getJSONArray("rows")
        val newest = (0 until gap.length()).map { gap.getJSONObject(it) }.groupBy { it.getString("device_id") }
            .map { (_, rows) -> rows.maxBy { it.getLong("id") } }.sortedByDescending { it.getLong("id") }
        val expected = newest.flatMap { r -> listOf(r.getString("device_id")) + listOf("position_mm", "tilt_x", "tilt_y").map { r.value(it) } }
        assertEquals(listOf("KR-1003", "25,0", "-0,3", "—"), expected.take(4))
        assertEquals(expected, cards())
    }

    @Test
    fun lostServerShowsErrorAboveLastListAndRejectedTokenEndsSession() {
        openModem()
        val shown = cards()
        server.stop()
        nextPoll("Ошибка: Нет связи с сервером")
        // The error line sits first, above the last good list, which stays.
        assertEquals("Ошибка: Нет связи с сервером", texts().let { it[it.indexOf("Обновление каждые 10 сек") + 1] })
        assertEquals(shown, cards())
        // A restarted server knows no tokens, so the next poll is answered with 401.
        server.restart()
        nextPoll("Войти")
        assertEquals("Сессия истекла, войдите снова", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Модем — щелемеры").assertDoesNotExist()
    }
}
