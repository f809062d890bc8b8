/*
 * Wraps the backend's JSON HTTP endpoints as suspend functions that return parsed models or raw
 * JSONObjects. The request methods build a URL from path segments through url and serialize any
 * JSON body with json(). They then hand everything to call, which runs the request on the IO
 * dispatcher, attaches the session token when auth is on, and turns any unsuccessful reply into
 * ApiException. init must run before any request, because every call goes through the lateinit
 * http client.
 */
package ru.tortatix.krona.data

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент к бэкенду.
 * Аутентификация — токен в "Authorization: Bearer".
 */
object Api {
    // Адрес бэкенда.
    // The krona.api.base property points runs and tests at the server replacement on this machine.
    val BASE = System.getProperty("krona.api.base") ?: "https://www.app.example"
    /**
     * UTF-8 JSON media type that json() uses for every JSON request body.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Reading this before init throws UninitializedPropertyAccessException, and the private setter
     * leaves init as the only place that assigns it.
     */
    lateinit var http: OkHttpClient
        private set

    fun init(context: Context) {
        // The disk cache limit is 50 * 1024 * 1024 = 52,428,800 bytes, stored under the app cache
        // directory in "http".
        http = OkHttpClient.Builder()
            .cache(Cache(File(context.cacheDir, "http"), 50L * 1024 * 1024))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** Абсолютный URL для относительных путей. */
    fun imageUrl(path: String): String =
        if (path.startsWith("http")) path else BASE + path

    /**
     * addPathSegment percent-encodes each segment, so a device id containing "/" stays one
     * segment: url("api", "sensors", "a/b") ends in /api/sensors/a%2Fb.
     */
    private fun url(vararg segments: String): HttpUrl {
        val b = BASE.toHttpUrl().newBuilder()
        for (s in segments) b.addPathSegment(s)
        return b.build()
    }

    private suspend fun call(
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
        auth: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        // OkHttp rejects a null body for POST or PUT and any body for GET, so callers must pass a
        // body exactly when the method needs one.
        val req = Request.Builder().url(url).method(method, body).apply {
            // With no token in Session, the request is sent without an Authorization header
            // instead of failing here.
            if (auth) Session.token?.let { header("Authorization", "Bearer $it") }
        }.build()
        // use closes the response on both paths, including when ApiException is thrown.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The message comes from the body's "error" field. A non-JSON body or a missing or
                // empty field falls back to the status text, so an HTML 502 page gives "Ошибка
                // сервера (502)".
                val msg = runCatching { JSONObject(text).optString("error").ifEmpty { null } }
                    .getOrNull() ?: "Ошибка сервера (${resp.code})"
                throw ApiException(resp.code, msg)
            }
            // Successful bodies are returned unparsed and may be empty, so each caller's
            // JSONObject or JSONArray constructor does the parsing.
            text
        }
    }

    private fun JSONObject.json() = toString().toRequestBody(JSON_TYPE)

    /**
     * Elements that are not objects are dropped, so [{"id":1}, 5, null] yields a single object.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    // ── Auth ──
    suspend fun login(username: String, password: String): LoginResult {
        val body = JSONObject().put("username", username).put("password", password).json()
        val text = call(
            "POST",
            url("api", "auth", "login"),
            body,
            auth = false,
        )
        // getString makes a missing token throw JSONException, while username falls back to the
        // value typed and non-integer locationIds entries become 0.
        val o = JSONObject(text)
        return LoginResult(
            token = o.getString("token"),
            role = o.optString("role"),
            username = o.optString("username", username),
            locationIds = o.optJSONArray("locationIds")
                ?.let { (0 until it.length()).map { i -> it.optInt(i) } }.orEmpty(),
            locationId = o.int("locationId"),
        )
    }

    // ── Locations / sensors ──
    suspend fun locations(): List<Location> =
        JSONArray(call("GET", url("api", "locations"))).objects().map { Location.parse(it) }

    suspend fun location(id: Int): LocationDetails {
        val o = JSONObject(call("GET", url("api", "locations", id.toString())))
        // location is required, missing schemes or sensors arrays become empty lists, and schemes
        // are ordered by sortOrder with ties broken by id.
        return LocationDetails(
            location = Location.parse(o.getJSONObject("location")),
            schemes = o.optJSONArray("schemes")?.objects()?.map { Scheme.parse(it) }
                .orEmpty().sortedWith(compareBy({ it.sortOrder }, { it.id })),
            sensors = o.optJSONArray("sensors")?.objects()?.map { Sensor.parse(it) }.orEmpty(),
        )
    }

    // ── Builder · location ──
    suspend fun renameLocation(id: Int, name: String): JSONObject =
        JSONObject(
            call("PUT", url("api", "locations", id.toString(), "name"), JSONObject().put("name", name).json())
        )

    suspend fun setCoords(id: Int, lat: Double, lng: Double): JSONObject =
        JSONObject(
            call(
                "PUT",
                url("api", "locations", id.toString(), "coords"),
                JSONObject().put("lat", lat).put("lng", lng).json(),
            )
        )

    suspend fun addSensor(locationId: Int, deviceId: String): JSONObject =
        JSONObject(
            call(
                "POST",
                url("api", "locations", locationId.toString(), "sensors"),
                JSONObject().put("device_id", deviceId).json(),
            )
        )

    suspend fun uploadScheme(locationId: Int, jpeg: ByteArray): JSONObject {
        // The JPEG goes in the form field "scheme" with the file name scheme.jpg.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "scheme", "scheme.jpg",
                jpeg.toRequestBody("image/jpeg".toMediaType()),
            ).build()
        return JSONObject(
            call("POST", url("api", "locations", locationId.toString(), "schemes"), multipart)
        )
    }

    // ── Builder · sensor ──
    suspend fun setSchemePosition(deviceId: String, schemeId: Int, x: Double, y: Double): JSONObject =
        JSONObject(
            call(
                "PUT",
                url("api", "sensors", deviceId, "scheme-position"),
                JSONObject().put("scheme_id", schemeId).put("scheme_x", x).put("scheme_y", y).json(),
            )
        )

    suspend fun chart(deviceId: String): ChartData =
        ChartData.parse(JSONObject(call("GET", url("api", "sensors", deviceId, "chart"))))

    suspend fun colorKey(): Thresholds {
        val o = JSONObject(call("GET", url("api", "config")))
        // When "colorKey" is absent, parseColorKey receives null.
        return Thresholds.parseColorKey(o.optJSONObject("colorKey"))
    }

    /**
     * what becomes the last path segment, so this one method reaches several sensor PUT endpoints.
     */
    suspend fun putSensor(deviceId: String, what: String, body: JSONObject): JSONObject =
        JSONObject(call("PUT", url("api", "sensors", deviceId, what), body.json()))

    // ── Модем · обзор GAP ──
    suspend fun gap(limit: Int = 500): List<GapRow> {
        // With the default value the URL ends in /api/modem/gap?limit=500.
        val u = url("api", "modem", "gap").newBuilder()
            .addQueryParameter("limit", limit.toString()).build()
        return JSONArray(call("GET", u)).objects().map { GapRow.parse(it) }
    }
}
