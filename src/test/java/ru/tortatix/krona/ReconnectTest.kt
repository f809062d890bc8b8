package ru.tortatix.krona

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Test

/**
 * Events sent while the app was away are not replayed: the screens reload when Realtime connects
 * again (the activity stops and starts, as when the app goes to the background and back).
 */
class ReconnectTest : AppTest() {
    @Test
    fun locationScreenReloadsOnReconnect() {
        // ВМФ lands on location 1.
        val app = startAs("ВМФ", "vmf-2024")
        waitText("KR-1003")
        // CREATED stops the activity, and with it the live connection, so the sensor added next is
        // not seen live.
        app.moveToState(Lifecycle.State.CREATED)
        server.call("POST", "/api/locations/1/sensors", JSONObject().put("device_id", "KR-9001"), server.token())
        // Back in RESUMED, KR-9001 can only appear through the reload that follows reconnecting.
        app.moveToState(Lifecycle.State.RESUMED)
        waitText("KR-9001")
    }

    @Test
    fun sensorScreenReloadsOnReconnect() {
        val app = startAs("ВМФ", "vmf-2024")
        waitText("KR-1001")
        compose.onAllNodesWithText("Открыть")[0].performScrollTo().performClick()
        waitText("Датчик: KR-1001")
        // Brings the bounds card into view before the app stops.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Критические значения (дефлектометр)"))
        app.moveToState(Lifecycle.State.CREATED)
        server.call(
            "PUT", "/api/sensors/KR-1001/critical",
            JSONObject().put("critical_low", 21.5).put("critical_high", 44), server.token(),
        )
        app.moveToState(Lifecycle.State.RESUMED)
        // 21.5 can only come from the reload after reconnecting.
        waitText("21.5")
    }
}
