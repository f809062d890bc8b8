/*
 * Hosts the Compose UI and its navigation graph, and ties the realtime connection to the
 * activity's visibility. KronaNavHost picks the start screen from the session, may push a landing
 * location once, and wires each screen's callbacks to navigation. The logout and goHome extensions
 * reset the back stack on both auth transitions.
 */
package ru.tortatix.krona.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.tortatix.krona.data.Realtime
import ru.tortatix.krona.data.Session

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { KronaApp() }
    }

    override fun onStart() {
        super.onStart()
        // Connects each time the activity becomes visible, but only for a logged-in session; a
        // fresh login connects in its own callback.
        if (Session.isLoggedIn) {
            Realtime.connect()
        }
    }

    override fun onStop() {
        super.onStop()
        Realtime.disconnect()
    }
}

// The whole UI: the app's theme around the navigation graph.
@Composable
fun KronaApp() {
    KronaTheme { KronaNavHost() }
}

@Composable
fun KronaNavHost() {
    val nav = rememberNavController()
    // A logged-in session starts on the location list, otherwise on login.
    val start = if (Session.isLoggedIn) Routes.LOCATIONS else Routes.LOGIN

    // Saved across recreation, so the landing push below runs at most once and not again after a
    // configuration change.
    var landed by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!landed && Session.isLoggedIn) {
            Session.landingLocationId?.let { nav.navigate(Routes.location(it)) }
        }
        // Set even when logged out, so this effect never pushes after a later login; goHome
        // handles landing in that case.
        landed = true
    }

    NavHost(nav, startDestination = start) {
        composable(Routes.LOGIN) {
            LoginScreen(onLogin = {
                Realtime.connect()
                nav.goHome()
            })
        }
        composable(Routes.LOCATIONS) {
            LocationsScreen(
                onLocationClick = { nav.navigate(Routes.location(it)) },
                onLogout = { nav.logout() },
            )
        }
        composable(Routes.LOCATION, arguments = listOf(navArgument("id") { type = NavType.IntType })) {
            val id = it.arguments?.getInt("id") ?: 0
            LocationScreen(
                locationId = id,
                onBack = { nav.popBackStack() },
                onOpenSensor = { device -> nav.navigate(Routes.sensor(device, id)) },
                onOpenModem = { nav.navigate(Routes.MODEM) },
                onLogout = { nav.logout() },
            )
        }
        // location is an optional query argument that defaults to 0; SensorScreen receives only
        // the device id.
        composable(
            Routes.SENSOR,
            arguments = listOf(
                navArgument("device") { type = NavType.StringType },
                navArgument("location") { type = NavType.IntType; defaultValue = 0 },
            ),
        ) {
            SensorScreen(
                deviceId = it.arguments?.getString("device") ?: "",
                onBack = { nav.popBackStack() },
                onLogout = { nav.logout() },
            )
        }
        composable(Routes.MODEM) {
            ModemScreen(
                onBack = { nav.popBackStack() },
                onLogout = { nav.logout() },
            )
        }
    }
}

// Full logout: disconnect realtime, wipe the session, return to login with the stack cleared.
fun NavHostController.logout() {
    Realtime.disconnect()
    Session.clear()
    // Popping inclusively up to the graph id clears the whole back stack, so nothing remains
    // beneath login.
    navigate(Routes.LOGIN) { popUpTo(graph.id) { inclusive = true } }
}

// Reset the stack to the locations list as the new root and, if the session
// has a landing location, open that location on top of it.
fun NavHostController.goHome() {
    val landing = Session.landingLocationId
    // The location list becomes the only entry, and the landing location, if any, is pushed above
    // it.
    navigate(Routes.LOCATIONS) { popUpTo(graph.id) { inclusive = true } }
    landing?.let { navigate(Routes.location(it)) }
}
