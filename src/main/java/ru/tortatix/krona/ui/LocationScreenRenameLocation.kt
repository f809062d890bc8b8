/*
 * Renames a location through the API, merges the reply into the held location and routes any
 * failure to handleError.
 */
package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Location

private suspend fun renameLocationInScreen(
    locationId: Int,
    newName: String,
    context: Context,
    onLogout: () -> Unit,
    location: MutableState<Location?>,
) {
    try {
        // When no location is held, the safe call skips the API request entirely and the state
        // stays null.
        location.value = location.value?.merge(Api.renameLocation(locationId, newName))
    } catch (error: Exception) {
        handleError(context, error, onLogout)
    }
}
