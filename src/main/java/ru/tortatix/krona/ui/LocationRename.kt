package ru.tortatix.krona.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Location

/**
 * Renames [loc] on the server and merges the response into the cached row.
 * Errors are passed to [handleError].
 */
internal suspend fun applyLocationRename(
    loc: Location,
    newName: String,
    context: Context,
    onLogout: () -> Unit,
    locations: MutableState<List<Location>>,
) {
    try {
        val json = Api.renameLocation(loc.id, newName)
        // Only the row with the matching id is merged; the list is replaced rather than mutated so
        // Compose sees a new value.
        locations.value = locations.value.map { if (it.id == loc.id) it.merge(json) else it }
    } catch (e: Exception) {
        // Any exception, including network failure, leaves the cached list unchanged.
        handleError(context, e, onLogout)
    }
}
