package ru.tortatix.krona

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import io.socket.client.Socket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Realtime
import ru.tortatix.krona.data.Session
import ru.tortatix.krona.ui.MainActivity

/** Starts a fresh server replacement (stubs/server.js) for each test, where krona.api.base points. */
class ServerRule : ExternalResource() {
    /**
     * Without the krona.api.base property, creating the rule fails.
     */
    val base: String = System.getProperty("krona.api.base")
    private var process: Process? = null
    private val http = OkHttpClient()

    override fun before() {
        // The port comes from the base URL, so the server listens exactly where the app sends
        // requests.
        val p = ProcessBuilder("node", "stubs/server.js", "--port", URI(base).port.toString())
            .redirectErrorStream(true).start()
        // Blocks until the server prints its first line, or gives null if it exits first.
        val first = p.inputStream.bufferedReader().readLine()
        check(first?.startsWith("listening") == true) { "server replacement did not start: $first" }
        process = p
    }

    override fun after() {
        // Waiting for the process to end frees the port before the next test starts a server.
        process?.destroy()
        process?.waitFor()
    }

    /** Stops the server while a test runs, to see the app without it. */
    fun stop() = after()

    /** Starts it again from the seed: the tokens it gave out before are unknown to it. */
    fun restart() = before()

    /** A request as another client (an administrator or a device) would send it. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val req = Request.Builder().url(base + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body!!.string()
            // A non-2xx answer fails the test with its code and body.
            check(resp.isSuccessful) { "$method $path: ${resp.code} $text" }
            // A JSON array answer is wrapped under "rows", since JSONObject cannot hold an array
            // at the top level.
            return if (text.startsWith("[")) JSONObject().put("rows", org.json.JSONArray(text)) else JSONObject(text)
        }
    }

    fun token(user: String = ADMIN, password: String = ADMIN_PASSWORD): String =
        call("POST", "/api/auth/login", JSONObject().put("username", user).put("password", password)).getString("token")

    companion object {
        const val ADMIN = "Tortatix"
        const val ADMIN_PASSWORD = "tortatix-admin"
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Order 0 makes the server the outer rule: it starts before compose and stops after it.
     */
    @get:Rule(order = 0)
    val server = ServerRule()

    // The screens' coroutines run on the main thread, as on a phone; the rule's default dispatcher
    // would resume them on the thread that ran the request, where navigation and dialogs fail.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(Dispatchers.Main)

    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun noMapTiles() {
        // osmdroid downloads tiles only with an active network; none is reported, so no traffic
        // leaves this machine.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    /** Stores a session as the login screen would, then starts the app. */
    fun startAs(user: String = ServerRule.ADMIN, password: String = ServerRule.ADMIN_PASSWORD): ActivityScenario<MainActivity> {
        // Logs in through the app's own Api, so the saved session has the same form as a real one.
        runBlocking { Session.save(Api.login(user, password)) }
        return start()
    }

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { started += it }

    // Closing stops the activity, which drops the Realtime socket: a socket left open would
    // outlive this test's server and keep the next test from connecting.
    @After
    fun closeActivities() = started.forEach { it.close() }

    /** Events sent before the socket is up are lost, so tests of live updates wait for it. */
    fun waitLive() = waitUntil {
        // Reads the private static socket field, which stays null until Realtime has connected.
        val socket = Realtime::class.java.getDeclaredField("socket").apply { isAccessible = true }
        (socket.get(null) as Socket?)?.connected() == true
    }

    /**
     * Fails the test after 10 seconds without a matching node.
     */
    fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitDescription(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    // Idles the main looper first: a check that reads only the server would not let the app run.
    fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    fun screenshot(scenario: ActivityScenario<MainActivity>, name: String) = scenario.onActivity {
        val view = it.window.decorView
        // The bitmap takes the decor view's size; a view not yet laid out has zero size, and
        // createBitmap throws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target/ must already exist.
        File("target/$name.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }
}
