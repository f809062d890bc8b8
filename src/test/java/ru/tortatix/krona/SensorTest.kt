/*
 * Drives the sensor screen through the UI and checks it against the server's chart endpoint, which
 * returns the sensor's points together with its settings. texts() lists every text node in reading
 * order and is also used by ModemTest. table() cuts that list at the "Время" header. field, type
 * and save find inputs and buttons through the sibling text that names their card. Settings that
 * show a toast are awaited with clickAndToast, and the rest by polling chart until the given keys
 * match.
 */
package ru.tortatix.krona

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.tortatix.krona.data.parseIso
import ru.tortatix.krona.ui.fmtFullTime
import ru.tortatix.krona.ui.fmtTime

/**
 * Texts that several tests match on: the location opened by default, the alarm banner, and the
 * title of the deflectometer bounds card.
 */
private const val ADMIRALTY = "Адмиралтейство, главный корпус"
private const val ALARM = "⚠ ALARM — критическое значение достигнуто"
private const val DEFL = "Критические значения (дефлектометр)"

/** What the screen shows, in reading order (top to bottom, then left to right). */
internal fun AppTest.texts(): List<String> = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
    .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
    .map { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString { it.text } }

/** The sensor screen, reached as a user does: locations list, a location, the sensor card's "Открыть". */
// A tall screen keeps the whole LazyColumn composed and on screen, so nothing needs scrolling; the
// width stays at the default 320dp (wider ones freeze dialogs with text fields: robolectric#8460).
@Config(qualifiers = "h6000dp")
class SensorTest : AppTest() {
    /**
     * The default server.token(), fetched on first use and reused for the chart and settings
     * calls.
     */
    private val admin by lazy { server.token() }

    /**
     * With login false, the test continues from the list it returned to, instead of starting the
     * app a second time.
     */
    private fun open(dev: String, location: String = ADMIRALTY, login: Boolean = true) {
        if (login) startAs()
        waitText(location)
        compose.onNode(hasText(location) and hasClickAction()).performClick()
        sensor(dev)
    }

    private fun sensor(dev: String) {
        waitText(dev)
        // The "Открыть" button that shares a parent with the device id text, which is that
        // sensor's card.
        compose.onNode(hasText("Открыть") and hasAnySibling(hasText(dev))).performClick()
        waitText("Таблица показаний")
    }

    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()
    private fun chart(dev: String) = server.call("GET", "/api/sensors/$dev/chart", token = admin)
    private fun points(c: JSONObject) = c.getJSONArray("points").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Locale.US makes the decimal separator a dot in any default locale, matching the screen.
     */
    private fun f2(v: Double) = String.format(Locale.US, "%.2f", v)
    /**
     * If "Время" is absent, indexOf returns −1 and drop throws IllegalArgumentException.
     */
    private fun table() = texts().let { it.drop(it.indexOf("Время")) }
    private fun field(card: String, label: String) =
        compose.onNode(hasSetTextAction() and hasText(label) and hasAnySibling(hasText(card)))
    private fun type(card: String, label: String, text: String) = field(card, label).performTextReplacement(text)

    private fun clickAndToast(button: SemanticsMatcher, text: String) {
        // Recording the count before the click means an earlier toast with the same text cannot
        // satisfy the wait.
        val shown = ShadowToast.shownToastCount()
        compose.onNode(button and hasClickAction()).performClick()
        waitUntil { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == text }
    }

    private fun save(card: String, toast: String = "Сохранено") = clickAndToast(hasText("Сохранить") and hasAnySibling(hasText(card)), toast)

    // Settings without a toast are awaited on the server.
    private fun serverHas(dev: String, vararg kv: Pair<String, Any?>) =
        waitUntil { chart(dev).let { c -> kv.all { (k, v) -> c.opt(k) == (v ?: JSONObject.NULL) } } }

    @Test
    fun chartsAndTableNewestFirstWithRealValue() {
        open("KR-1002")
        // Each legend text starts with a space, so the full text is matched.
        for (legend in listOf("Показание датчика", "Наклон X", "X нач", "Наклон Y", "Y нач")) waitText(" $legend")
        // Back from the sensor screen to location 1, then back to the list.
        back(); back()
        open("KR-2001", "Кронштадт, Морской собор", login = false)
        waitText(" Реальная длина (пересчёт)")
        val c = chart("KR-2001")
        // The fields real_length, piston_max and baseline, in that order.
        val (rl, max, base) = listOf("real_length", "piston_max", "baseline").map { c.getDouble(it) }
        val rows = points(c).sortedByDescending { it.getString("created_at") }.take(3).flatMap {
            val cur = it.getDouble("current_value")
            // Inverted with real length: realLength + (pistonMax - current) - (pistonMax - baseline).
            listOf(fmtTime(parseIso(it.getString("created_at"))), f2(cur), f2(rl + (max - cur) - (max - base)), "—", "—")
        }
        // The header texts come first, followed by the three newest rows of five cells each.
        val expected = listOf("Время", "Поршень", "Реальное", "X (°)", "Y (°)") + rows
        assertEquals(expected, table().take(expected.size))
    }

    @Test
    fun alarmBannerOnlyWhenNewestValueReachesCriticalBound() {
        open("KR-1001")
        // KR-1001's newest value does not reach a bound, while KR-1003's does.
        compose.onNodeWithText(ALARM).assertDoesNotExist()
        back()
        sensor("KR-1003")
        waitText(ALARM)
    }

    @Test
    fun savesCriticalBoundsAndRefusesNonNumbers() {
        open("KR-1001")
        // Typed with a decimal comma, the value is stored as 23.5.
        type(DEFL, "низ", "23,5")
        type(DEFL, "верх", "41")
        save(DEFL)
        val c = chart("KR-1001")
        assertEquals(listOf(23.5, 41.0), listOf(c.getDouble("critical_low"), c.getDouble("critical_high")))
        // The other card edits the same bounds, so it shows the saved value too.
        field("Критические значения (реальная длина)", "низ").assert(hasText("23.5"))
        type(DEFL, "верх", "сорок")
        save(DEFL, "Значения должны быть числами")
        // The refused save leaves the stored upper bound at 41.
        assertEquals(41.0, chart("KR-1001").getDouble("critical_high"), 0.0)
    }

    @Test
    fun tiltBoundsOfEachAxisAreKeptApart() {
        open("KR-1002")
        for ((axis, v) in listOf("Наклон X" to "2", "Наклон Y" to "3")) {
            type(axis, "низ", "-$v")
            type(axis, "верх", v)
            save(axis)
        }
        // Both axes are checked together, so saving Y must not overwrite X's pair.
        serverHas("KR-1002", "tilt_x_critical_low" to -2, "tilt_x_critical_high" to 2, "tilt_y_critical_low" to -3, "tilt_y_critical_high" to 3)
        field("Наклон X", "низ").assert(hasText("-2"))
    }

    @Test
    fun colourThresholdsSaveFiveNumbers() {
        open("KR-1001")
        val labels = listOf("Зелёный", "Жёлтый", "Красный (выше)", "Красный (ниже)", "Максимум шкалы")
        val keys = listOf("green", "yellow", "red_above", "red_below", "max").map { "color_${it}_pct" }
        fun dialog(vararg values: String) {
            compose.onNodeWithText("Настроить пороги").performClick()
            // Fills the fields in order, matching each by its label followed by ", %".
            values.forEachIndexed { i, v -> compose.onNode(hasSetTextAction() and hasText("${labels[i]}, %")).performTextReplacement(v) }
        }
        // "4,5" is typed with a decimal comma and is expected on the server as 4.5.
        dialog("1", "2", "3", "4,5", "6")
        clickAndToast(hasText("Сохранить") and hasAnyAncestor(isDialog()), "Сохранено")
        serverHas("KR-1001", *keys.zip(listOf(1, 2, 3, 4.5, 6)).toTypedArray())
        waitText("зелёный  ≤ 1.0%")
        dialog("1", "2", "3", "4", "много")
        // One non-number among the five refuses the whole save.
        clickAndToast(hasText("Сохранить") and hasAnyAncestor(isDialog()), "Нужно 5 чисел")
        // The maximum is still the 6 saved earlier.
        assertEquals(6, chart("KR-1001").getInt("color_max_pct"))
    }

    @Test
    fun displayPeriodFromPickersFiltersTableAndResets() {
        open("KR-1001")
        val times = points(chart("KR-1001")).map { parseIso(it.getString("created_at"))!! }
        // Yesterday at the current hour and minute, with seconds and milliseconds zeroed because
        // the pickers set only minutes. This lets the stored start be compared exactly.
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Counts the rows by their "dd.MM HH:mm" time cell.
        fun rows() = table().count { Regex("""\d\d\.\d\d \d\d:\d\d""").matches(it) }
        compose.onNodeWithText("Выбрать").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH])
            getButton(BUTTON_POSITIVE).performClick()
        }
        // The dialog's button click is delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE])
            getButton(BUTTON_POSITIVE).performClick()
        }
        // Runs the time picker's positive click, which the main looper delivers.
        shadowOf(Looper.getMainLooper()).idle()
        waitText("Начало отсчёта: " + fmtFullTime(at.timeInMillis))
        // The stored start must equal the picked moment to the millisecond.
        waitUntil { parseIso(chart("KR-1001").optString("view_period_start")) == at.timeInMillis }
        // Only points at or after the chosen start remain in the table.
        assertEquals(times.count { it >= at.timeInMillis }, rows())
        compose.onNodeWithText("Сбросить").performClick()
        waitText("Начало отсчёта: не задано (последние 100 дней)")
        // A cleared start is read back as JSONObject.NULL.
        serverHas("KR-1001", "view_period_start" to null)
        // After the reset every point is listed again.
        assertEquals(times.size, rows())
    }

    @Test
    fun displayTogglesSaveAndOneBlockAlwaysStaysOn() {
        open("KR-1002")
        // The two checkboxes of the "Отображение" card, in its order.
        val (incl, crack) = compose.onAllNodes(isToggleable()).let { it[0] to it[1] }
        incl.performClick()
        serverHas("KR-1002", "view_incl" to false, "view_crack" to true)
        // With the inclinometer block off, its "Наклон X" chart is gone.
        compose.onNodeWithText("Наклон X").assertDoesNotExist()
        crack.performClick()
        // Both off is stored as such but shown as both on, so the screen is never empty.
        serverHas("KR-1002", "view_incl" to false, "view_crack" to false)
        waitText("Наклон X")
        incl.assertIsOn()
        crack.assertIsOn()
    }

    @Test
    fun realtimeReadingAndSettingsApplyWithoutReload() {
        open("KR-1001")
        // Waits for the live connection, so the posted reading is not missed.
        waitLive()
        val r = server.call("POST", "/api/readings", JSONObject().put("device_id", "KR-1001").put("current_value", 34.56))
        waitText("34.56")
        // drop(5) skips the header. The new newest row shows 34.56 in both the piston and the real
        // columns.
        assertEquals(listOf(fmtTime(parseIso(r.getString("created_at"))), "34.56", "34.56"), table().drop(5).take(3))
        // Bounds of 30 to 34 put the newest value of 34.56 above the upper one, so the banner must
        // appear.
        server.call("PUT", "/api/sensors/KR-1001/critical", JSONObject().put("critical_low", 30).put("critical_high", 34), admin)
        waitText(ALARM)
        field(DEFL, "верх").assert(hasText("34"))
    }
}
