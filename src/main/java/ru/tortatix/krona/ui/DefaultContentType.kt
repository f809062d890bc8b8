/*
 * Returns null as the content type for every item it receives.
 */
package ru.tortatix.krona.ui

object DefaultContentType :
    Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
