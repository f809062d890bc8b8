/*
 * Exception that carries an integer code alongside its message text.
 */
package ru.tortatix.krona.data

class ApiException(val code: Int, message: String) : Exception(message)
