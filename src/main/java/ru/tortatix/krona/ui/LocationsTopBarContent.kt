/*
 * Supplies the locations screen top bar as a composable function object. It is a titled
 * KronaTopBar with logout, and its action slot holds an icon button that reloads the list through
 * loadLocations, using the held job, list and loading states.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ru.tortatix.krona.data.Location

/**
 * The [KronaTopBar] of locations screen: title + refresh action. The
 * refresh button calls [loadLocations] to reload the list.
 */
internal class LocationsTopBarContent(
    private val onLogout: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val loadJob: MutableState<Job?>,
    private val locations: MutableState<List<Location>>,
    private val loading: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override operator fun invoke() {
        KronaTopBar(title = "Объекты", onLogout = onLogout) {
            // The refresh lambda is remembered on scope, context and onLogout only. loadJob,
            // locations and loading are fixed fields of this instance.
            val refresh = remember(
                scope, context, onLogout,
            ) {
                { loadLocations(scope, loadJob, context, onLogout, locations, loading) }
            }
            IconButton(onClick = refresh) { LocationsScreenIcon() }
        }
    }
}
