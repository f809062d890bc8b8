/*
 * Scheme record parsed from JSON. Missing or unreadable numbers become 0 and missing strings
 * become empty, while kind stays null when absent.
 */
package ru.tortatix.krona.data

import org.json.JSONObject

data class Scheme(
    val id: Int,
    val locationId: Int,
    val imagePath: String,
    val sortOrder: Int,
    val name: String = "",
    val kind: String? = null,
) {
    companion object {
        fun parse(o: JSONObject) = Scheme(
            id = o.int("id") ?: 0,
            locationId = o.int("location_id") ?: 0,
            imagePath = o.str("image_path") ?: "",
            sortOrder = o.int("sort_order") ?: 0,
            name = o.str("name") ?: "",
            kind = o.str("kind"),
        )
    }
}
