package ru.tortatix.krona.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.tortatix.krona.data.Realtime
import ru.tortatix.krona.data.Session

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { KronaApp() }
    }

    override fun onStart() {
        super.onStart()
        // Realtime connects only with an active session; logged-out starts do nothing.
        if (Session.isLoggedIn) {
            Realtime.connect()
        }
    }

    override fun onStop() {
        super.onStop()
        // Disconnect is unconditional, so it also runs when no connection was made.
        Realtime.disconnect()
    }
}
