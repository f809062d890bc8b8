package ru.tortatix.krona.ui

import ru.tortatix.krona.data.Location

/**
 * Maps an item index to the key that [key] gives for the item at that index.
 */
class LocationItemsKey(
    private val key: (Location) -> Any,
    private val items: List<Location>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if idx is outside items.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
