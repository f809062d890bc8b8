/*
 * Carries a login's result; locationId may be null, alongside the locationIds list.
 */
package ru.tortatix.krona.data

data class LoginResult(
    val token: String,
    val role: String,
    val username: String,
    val locationIds: List<Int>,
    val locationId: Int?
)
