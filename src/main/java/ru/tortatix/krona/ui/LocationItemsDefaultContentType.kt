package ru.tortatix.krona.ui

/** content-type for rows without a content type. */
object LocationItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Always null, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
