/*
 * Lenient JSON readers that return null when a key is absent or JSON null, instead of throwing.
 * The double reader accepts numbers and numeric strings; the int and time readers are built on the
 * double and string readers. The plain-argument forms just forward to the extensions.
 */
package ru.tortatix.krona.data

import java.time.Instant

import org.json.JSONObject

/**
 * A string with a decimal comma is accepted, so "3,5" gives 3.5. Text that does not parse yields
 * null.
 */
fun JSONObject.dbl(key: String): Double? = when {
    !has(key) || isNull(key) -> null
    opt(key) is Number -> (opt(key) as Number).toDouble()
    opt(key) is String -> opt(key).toString().trim().replace(',', '.').toDoubleOrNull()
    else -> null
}

/**
 * The value is truncated toward zero, so 2.9 and "2,9" both give 2.
 */
fun JSONObject.int(key: String): Int? = dbl(key)?.toInt()
fun JSONObject.str(key: String): String? =
    if (!has(key) || isNull(key)) null else opt(key).toString()
fun JSONObject.bool(key: String): Boolean? = when {
    !has(key) || isNull(key) -> null
    opt(key) is Boolean -> opt(key) as Boolean
    opt(key) is Number -> (opt(key) as Number).toInt() != 0
    // The match ignores case, so "TRUE" is true, and "1" is also true. Any other string gives
    // false rather than null.
    opt(key) is String -> (opt(key) as String).equals("true", true) || opt(key) == "1"
    else -> null
}

/** ISO → epoch ms. */
fun JSONObject.time(key: String): Long? = str(key)?.let { parseIso(it) }
/**
 * Instant.parse needs an ISO instant with a zone, such as a trailing Z. Any failure returns null.
 */
fun parseIso(s: String): Long? = try { Instant.parse(s).toEpochMilli() } catch (e: Exception) { null }

// The same readers in call form, as the parsers call them; JvmName keeps them apart from the
// extensions, which compile to the same signature.
@JvmName("dblOf") fun dbl(o: JSONObject, key: String): Double? = o.dbl(key)
@JvmName("intOf") fun int(o: JSONObject, key: String): Int? = o.int(key)
@JvmName("strOf") fun str(o: JSONObject, key: String): String? = o.str(key)
@JvmName("timeOf") fun time(o: JSONObject, key: String): Long? = o.time(key)

private fun <T> JSONObject.pick(key: String, prev: T, read: (JSONObject, String) -> T): T =
    if (has(key)) read(this, key) else prev
