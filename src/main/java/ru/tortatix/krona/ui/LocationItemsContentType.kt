/*
 * Adapts a per-location content-type function to an index lookup into items.
 */
package ru.tortatix.krona.ui

import ru.tortatix.krona.data.Location

class LocationItemsContentType(
    private val contentType: (Location) -> Any?,
    private val items: List<Location>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
