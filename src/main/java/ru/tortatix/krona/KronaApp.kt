/*
 * Runs once at process start: initializes Session and Api with the application context, then
 * configures osmdroid's user agent and storage paths.
 */
package ru.tortatix.krona

import android.app.Application

import org.osmdroid.config.Configuration

import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Session

class KronaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
        Api.init(this)

        // osmdroid: кэш тайлов
        Configuration.getInstance().userAgentValue = packageName
        // Both osmdroid paths sit under cacheDir, which the system may clear.
        Configuration.getInstance().osmdroidBasePath = cacheDir.resolve("osmdroid")
        Configuration.getInstance().osmdroidTileCache = cacheDir.resolve("osmdroid/tiles")
    }
}
