/*
 * Renders one location row by index, turning the shared open callback and renaming state into
 * per-row click lambdas for LocationRow.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.tortatix.krona.data.Location

/**
 * Row renderer for [LazyColumn] items.
 */
class LocationItemContent(
    private val items: List<Location>,
    private val onOpen: (id: Int) -> Unit,
    private val renaming: MutableState<Location?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        val loc = items[idx]
        // Keyed on onOpen and loc, so a row keeps the same lambda across recompositions until
        // either of them changes.
        val open = remember(onOpen, loc) { { onOpen(loc.id) } }
        val rename = remember(loc) { { renaming.value = loc } }
        LocationRow(loc = loc, onOpenLocation = open, onRenameLocation = rename)
    }
}
