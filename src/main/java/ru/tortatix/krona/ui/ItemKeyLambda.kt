/*
 * Maps a list index to the key computed from that position's item.
 */
package ru.tortatix.krona.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(this.items[index])
    }
}
