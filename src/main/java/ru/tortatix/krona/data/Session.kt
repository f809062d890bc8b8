package ru.tortatix.krona.data

import android.content.Context
import android.content.SharedPreferences

/** Session state persisted in SharedPreferences. */
object Session {
    private const val PREFS = "krona_session"

    /** Usernames the app is allowed to log in with. */
    val ALLOWED_USERS = setOf("ГКУ АВС", "ВМФ", "Tortatix")

    /**
     * Every accessor below throws until init has run, so init must be called before any other use.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val token: String? get() = prefs.getString("token", null)
    val username: String? get() = prefs.getString("username", null)

    /** Parsed `locationIds` as a list of ints. */
    fun getLocationIds(): List<Int> =
        (prefs.getString("locationIds", "") ?: "").split(',')
            .mapNotNull { it.trim().toIntOrNull() }

    /**
     * Stored as -1 when the login result had no location, and mapped back to null here.
     */
    val landingLocationId: Int?
        get() = prefs.getInt("landingLocationId", -1).takeIf { it >= 0 }

    /** Logged in only if a token exists AND the username is on the allowlist. */
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty() && username in ALLOWED_USERS

    /**
     * apply writes asynchronously; a read right after save still sees the new values in memory.
     */
    fun save(r: LoginResult) {
        prefs.edit()
            .putString("token", r.token)
            .putString("username", r.username)
            .putString("locationIds", r.locationIds.joinToString(","))
            .putInt("landingLocationId", r.locationId ?: -1)
            .apply()
    }

    fun clear() = prefs.edit().clear().apply()
}
