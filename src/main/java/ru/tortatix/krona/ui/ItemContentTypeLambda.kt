/*
 * Maps a list index to the content type of the item at that position.
 */
package ru.tortatix.krona.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
