/*
 * Tests the locations list screen: its rows with address and sensor count, renaming from a row,
 * dragging a map marker, and locations that appear or are renamed through the server while the
 * list is open. row scrolls the lazy list until a node carrying all of the given texts is found.
 * locationName reads the stored name straight from the server, confirming what a rename actually
 * sent.
 */
package ru.tortatix.krona

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.shadows.ShadowAlertDialog
import ru.tortatix.krona.data.Realtime

class LocationsTest : AppTest() {
    private fun openList() = startAs().also { waitText("Адмиралтейство, главный корпус") }

    /** Scrolls the list to the row holding all these texts (a row's texts merge into its card). */
    private fun row(vararg texts: String) = texts.map { hasText(it) }.reduce { a, b -> a and b }.let {
        // performScrollToNode throws while no such node exists yet. Wrapping it in runCatching
        // inside waitUntil retries until the row appears, including rows that arrive through live
        // updates.
        waitUntil { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(it) }.isSuccess }
        compose.onNode(it)
    }

    private fun locationName(id: Int) =
        server.call("GET", "/api/locations/$id", token = server.token()).getJSONObject("location").getString("name")

    @Test
    fun listsEveryLocationWithAddressAndSensorCountAndOpensOne() {
        openList()
        row("Адмиралтейство, главный корпус", "Санкт-Петербург, Адмиралтейский пр., 1", "Датчиков: 3")
        row("Жилой дом, Литейный пр., 24", "Санкт-Петербург, Литейный пр., 24", "Датчиков: 1")
        row("Склад, наб. Обводного канала, 118", "Санкт-Петербург, наб. Обводного канала, 118", "Датчиков: 1")
        row("Кронштадт, Морской собор", "Санкт-Петербург, Кронштадт, Якорная пл., 1", "Датчиков: 2").performClick()
        waitDescription("Назад")
        waitText("Кронштадт, Морской собор")
    }

    @Test
    fun renamesFromTheRowAndSendsNothingForAnUnchangedOrEmptyName() {
        openList()
        fun rename(edit: (androidx.compose.ui.test.SemanticsNodeInteraction) -> Unit) {
            // Index 0 is the first row, location 1, as the checks against locationName(1) confirm.
            compose.onAllNodesWithContentDescription("Переименовать")[0].performClick()
            waitText("Переименовать объект")
            edit(compose.onNode(hasSetTextAction()))
            compose.onNodeWithText("Сохранить").performClick()
        }
        rename { it.performTextClearance(); it.performTextInput("Адмиралтейство, корпус 2") }
        waitText("Адмиралтейство, корпус 2")
        assertEquals("Адмиралтейство, корпус 2", locationName(1))

        // Cut live updates, then rename elsewhere: the row still shows the old name, so a name
        // sent back unchanged would overwrite the server's.
        Realtime.disconnect()
        // Renames on the server while the list is disconnected, so the row keeps showing the old
        // name.
        server.call("PUT", "/api/locations/1/name", JSONObject().put("name", "Корпус Б"), server.token())
        // Saves the dialog with the name left unchanged, and then, on the next line, with the
        // field emptied.
        rename { }
        rename { it.performTextClearance() }
        // Refresh alone brings the other client's name; a request sent above would have landed first.
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitText("Корпус Б")
        assertEquals("Корпус Б", locationName(1))
        // Neither skipped rename produced an error alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun draggedMarkerStoresItsCoordinates() {
        val app = openList()
        // The map is an osmdroid view: the drag is driven through the marker's own listener.
        app.onActivity { activity ->
            fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
                (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
            }
            // Searches the view tree recursively from the decor view for the osmdroid MapView.
            // single throws unless exactly one marker has this title.
            val marker = find(activity.window.decorView)!!.overlays.filterIsInstance<Marker>()
                .single { it.title == "Кронштадт, Морской собор" }
            // The drag listener is read by reflection from the marker's declared field.
            val listener = Marker::class.java.getDeclaredField("mOnMarkerDragListener")
                .apply { isAccessible = true }.get(marker) as Marker.OnMarkerDragListener
            // Calls the listener in a real drag's order: start, then the new position, then end.
            // The end call is the one expected to send the coordinates.
            listener.onMarkerDragStart(marker)
            marker.position = GeoPoint(59.95, 29.8)
            listener.onMarkerDragEnd(marker)
        }
        waitUntil {
            val loc = server.call("GET", "/api/locations/2", token = server.token()).getJSONObject("location")
            // Compares with ==, so this passes only if the stored values come back exactly as the
            // literals set.
            loc.getDouble("lat") == 59.95 && loc.getDouble("lng") == 29.8
        }
    }

    @Test
    fun showsLocationsAddedAndRenamedElsewhereWithoutReload() {
        openList()
        waitLive()
        val admin = server.token()
        val body = JSONObject().put("name", "Склад № 5").put("address", "Санкт-Петербург, ул. Опытная, 5")
        val id = server.call("POST", "/api/locations", body, admin).getInt("id")
        // A new location starts with zero sensors.
        row("Склад № 5", "Санкт-Петербург, ул. Опытная, 5", "Датчиков: 0")
        server.call("PUT", "/api/locations/$id/name", JSONObject().put("name", "Склад № 6"), admin)
        row("Склад № 6")
        // After the rename no row shows the old name.
        assertEquals(0, compose.onAllNodesWithText("Склад № 5").fetchSemanticsNodes().size)
    }
}
