/*
 * Drives the location screen through the Compose UI and checks each result on both sides: what the
 * screen shows, and what the test server returns afterwards. Each test logs in with startAs, so
 * that location 1 opens or is picked from the list, and then acts the way a user would. The
 * helpers read state from both sides. loc and sensor query the server's location document, while
 * card rebuilds one sensor card's label-to-value pairs from the semantics tree. The last test
 * changes things on the server directly, with server.call or a raw multipart request, to show that
 * live events update a screen that is already open.
 */
package ru.tortatix.krona

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The location screen (ui/LocationScreen.kt), driven as a user would, against the server replacement. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // BitmapFactory must really decode for the scheme upload
class LocationTest : AppTest() {
    /**
     * The token from server.token() with no arguments. It is fetched on first use, which happens
     * after the server is running, and reused for every call in the test.
     */
    private val admin by lazy { server.token() }

    /**
     * Defaults to id 1, the location ВМФ lands on and the one every test here opens.
     */
    private fun loc(id: Int = 1) = server.call("GET", "/api/locations/$id", token = admin)
    /**
     * Scans location 1's sensors array for the matching device_id and returns null if none
     * matches, so a missing sensor fails at the caller's !!.
     */
    private fun sensor(dev: String) = loc().getJSONArray("sensors").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("device_id") == dev }
    }

    /** ВМФ lands on location 1 by herself; waits until its cards are shown. */
    private fun openVmf() = startAs("ВМФ", "vmf-2024").also { waitText("Отклонение (мм)") }

    /**
     * Counting fetched nodes never throws when nothing matches, unlike onNode assertions, so it
     * can be polled inside waitUntil.
     */
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    private fun exists(m: SemanticsMatcher) = count(m) > 0

    /** Label -> value of one sensor card: the texts that share the card with its device id, in order. */
    private fun card(dev: String): Map<String, String> {
        // Selects every child of a node that has both the device id text and an "Отклонение (мм)"
        // child, which means one sensor card, and flattens their texts in tree order.
        val texts = compose.onAllNodes(hasParent(hasAnyChild(hasText(dev)) and hasAnyChild(hasText("Отклонение (мм)"))))
            .fetchSemanticsNodes().flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        // Pairs each text with the text after it. For example, [label A, "27.00", label B,
        // "27.41"] gives A→"27.00", "27.00"→B and B→"27.41". A label lookup works because each
        // value directly follows its label, and the value→label pairs are never queried. For a
        // repeated key, toMap keeps the last pair.
        return texts.zipWithNext().toMap()
    }

    /** A server time as the card shows it (fmtTime). */
    private fun hhmm(iso: String) = SimpleDateFormat("dd.MM HH:mm", Locale.US).format(Date(Instant.parse(iso).toEpochMilli()))

    @Test
    fun loadsSchemesAndSensorCardsFromTheList() {
        startAs()
        waitText("Адмиралтейство, главный корпус")
        compose.onNodeWithText("Адмиралтейство, главный корпус").performClick()
        // Three cards is the number of sensors seeded on location 1, which the list row shows as
        // "Датчиков: 3".
        waitUntil { count(hasText("Отклонение (мм)")) == 3 }
        // The first scheme is selected on opening, and the photo scheme is not.
        assertTrue(exists(hasText("План: План 1 этажа") and isSelected()))
        assertTrue(exists(hasText("Фото: Фасад") and isNotSelected()))
        // Seed KR-1002: baseline 27, last reading 27.41, tilt 0.43/-0.29, tilt baseline 0.12/-0.08.
        val c = card("KR-1002")
        assertEquals("27.00", c["Начальное значение (поршень)"])
        assertEquals("27.41", c["Текущее значение (поршень)"])
        // Deviation is the current value minus the baseline: 27.41 − 27.00 = 0.41.
        assertEquals("0.41", c["Отклонение (мм)"])
        assertEquals("0.43", c["Наклон X (°)"])
        assertEquals("-0.29", c["Наклон Y (°)"])
        // The tilt baseline is shown with one decimal: 0.12 becomes 0.1 and −0.08 becomes −0.1.
        assertEquals("(0.1, -0.1)", c["Начальное значение (X, Y)"])
        assertEquals(hhmm(sensor("KR-1002")!!.getString("reading_at")), c["Время последних данных"])
    }

    @Test
    fun uploadsPickedImageCompressedAsNewActiveScheme() {
        val scenario = openVmf()
        val file = File(context.cacheDir, "pick.jpg")
        // At 2500 px wide the picked image exceeds 1920, so the check below passes only if the app
        // scales it down before upload.
        val big = Bitmap.createBitmap(2500, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        file.outputStream().use { big.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        compose.onNodeWithText("+ Добавить").performClick()
        // Answer the photo picker as the system would, with the file the user picked.
        scenario.onActivity {
            // Robolectric records the picker launch instead of running it. receiveResult then
            // delivers RESULT_OK with the file URI to the waiting launcher.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The new scheme becomes the third one, takes the default name "Схема 3" and is selected.
        waitUntil { exists(hasText("План: Схема 3") and isSelected()) }

        val schemes = loc().getJSONArray("schemes")
        assertEquals(3, schemes.length())
        // Reads back the stored image over HTTP from the server base plus the image_path the
        // server returned.
        val bytes = URL(server.base + schemes.getJSONObject(2).getString("image_path")).readBytes()
        val width = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width
        // A successful decode with a width of at most 1920 shows that the server stored a resized
        // image.
        assertTrue("uploaded width $width", width in 1..1920)
    }

    @Test
    fun placesArmedSensorWhereTheSchemeIsTapped() {
        openVmf()
        // A clickable "KR-1003" node is the entry for an unplaced sensor. Clicking it arms
        // placement, which the hint text below confirms.
        compose.onNode(hasText("KR-1003") and hasClickAction()).performClick()
        waitText("Нажмите на место размещения датчика")
        // performClick taps the centre of the scheme node, which is where the 50 percent
        // expectations below come from.
        compose.onNodeWithContentDescription("Схема").performClick()

        waitUntil { sensor("KR-1003")!!.optInt("scheme_id") == 1 }
        val s = sensor("KR-1003")!!
        // The tap was in the middle of the image, so both coordinates are near 50 percent.
        assertEquals(50.0, s.getDouble("scheme_x"), 5.0)
        assertEquals(50.0, s.getDouble("scheme_y"), 5.0)
        waitText("Все датчики размещены на схеме")
        // Once the sensor is placed it no longer has a clickable entry.
        assertFalse(exists(hasText("KR-1003") and hasClickAction()))
    }

    @Test
    fun addsSensorThroughTheDialog() {
        openVmf()
        compose.onNodeWithText("Добавить датчик").performScrollTo().performClick()
        // The dialog's single text field.
        compose.onNode(hasSetTextAction()).performTextInput("KR-1099")
        compose.onNodeWithText("Добавить").performClick()

        waitUntil { card("KR-1099").isNotEmpty() }
        // One card only, although the answer and the sensor_added event both bring it.
        assertEquals(4, count(hasText("Отклонение (мм)")))
        assertEquals(1, sensor("KR-1099")!!.getInt("location_id"))
    }

    @Test
    fun addSensorSendsNothingForEmptyIdAndToastsServerMessageForExistingOne() {
        openVmf()
        compose.onNodeWithText("Добавить датчик").performScrollTo().performClick()
        compose.onNodeWithText("Добавить").performClick()
        // Lets any click handler finish, so the checks below see the state after the click rather
        // than before it.
        compose.waitForIdle()
        // Nothing sent: the dialog stays open, and no error alert (the server would answer 400).
        compose.onNodeWithText("Новый датчик").assertExists()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        compose.onNode(hasSetTextAction()).performTextInput("KR-1001")
        compose.onNodeWithText("Добавить").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast carries the server's own message for a duplicate id.
        assertEquals("Датчик KR-1001 уже существует", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The duplicate was not stored, and no extra card appeared on screen.
        assertEquals(3, loc().getJSONArray("sensors").length())
        assertEquals(3, count(hasText("Отклонение (мм)")))
    }

    @Test
    fun renamesFromTheTopBar() {
        openVmf()
        compose.onNodeWithContentDescription("Переименовать").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Адмиралтейство, корпус Б")
        compose.onNodeWithText("Сохранить").performClick()

        waitText("Адмиралтейство, корпус Б")
        assertEquals("Адмиралтейство, корпус Б", loc().getJSONObject("location").getString("name"))
    }

    @Test
    fun modemButtonOnlyWithModemAndOpensModemScreen() {
        openVmf()
        // The button's description reflects the modem state. "Модем на связи" is the one location
        // 1 shows.
        compose.onNodeWithContentDescription("Модем на связи").performClick()
        waitText("Модем — щелемеры")
        // Back to location 1, back to the list, then location 2, which has no modem.
        compose.onNodeWithContentDescription("Назад").performClick()
        waitText("Отклонение (мм)")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitText("Кронштадт, Морской собор")
        compose.onNodeWithText("Кронштадт, Морской собор").performClick()
        waitText("План: План подвала")
        // Neither the online nor the offline description is present, so location 2 shows no modem
        // button at all.
        assertFalse(exists(hasContentDescription("Модем на связи") or hasContentDescription("Модем не на связи")))
    }

    @Test
    fun changesMadeElsewhereReachTheOpenScreen() {
        openVmf()
        // Waits for the live connection before posting, since events sent while disconnected are
        // not replayed.
        waitLive()
        // The device stand-in reports, with the tilt sensor's error value on X.
        val r = server.call("POST", "/api/readings", JSONObject().put("device_id", "KR-1001").put("current_value", 34.0).put("tilt_x", 3276.7))
        // With a current value of 34.00, a deviation of 1.50 follows from KR-1001's baseline, as
        // 34.00 − 32.50 = 1.50.
        waitUntil { card("KR-1001")["Отклонение (мм)"] == "1.50" }
        val c = card("KR-1001")
        assertEquals("34.00", c["Текущее значение (поршень)"])
        // The X tilt of 3276.7 is shown as "ошибка" rather than as a number.
        assertEquals("ошибка", c["Наклон X (°)"])
        // The card takes its time from the reading the server just stored.
        assertEquals(hhmm(r.getString("reading_at")), c["Время последних данных"])

        // A sensor added through the API as admin must appear on the open screen without any
        // action in the app.
        server.call("POST", "/api/locations/1/sensors", JSONObject().put("device_id", "KR-1077"), admin)
        waitUntil { card("KR-1077").isNotEmpty() }
        server.call("DELETE", "/api/sensors/KR-1002", token = admin)
        // The deleted sensor's card disappears without a reload.
        waitUntil { !exists(hasText("KR-1002")) }

        // KR-1001 sits on scheme 1: with the scheme gone it is listed as unplaced again.
        server.call("DELETE", "/api/schemes/1", token = admin)
        // With scheme 1 gone, the remaining photo scheme becomes the selected one.
        waitUntil { exists(hasText("Фото: Фасад") and isSelected()) }
        assertFalse(exists(hasText("План: План 1 этажа")))
        assertTrue(exists(hasText("KR-1001") and hasClickAction()))

        // A scheme uploaded elsewhere is listed.
        val jpeg = URL(server.base + "/uploads/schemes/2.jpg").readBytes()
        // Reuses a stored scheme image as the file part "scheme" of a multipart form, with the
        // name "Кровля".
        val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", "Кровля")
            .addFormDataPart("scheme", "s.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())).build()
        // Sent with OkHttp directly, because server.call takes a JSONObject body and this request
        // is multipart. Closing the response releases the connection.
        OkHttpClient().newCall(Request.Builder().url(server.base + "/api/locations/1/schemes")
            .header("Authorization", "Bearer $admin").post(form).build()).execute().close()
        waitText("План: Кровля")
    }
}
