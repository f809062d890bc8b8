/*
 * Compresses a picked image, uploads it as a scheme for a location and makes the uploaded scheme
 * the active one. The caller's Compose states hold the scheme list, the active id and the
 * uploading flag, and this function updates them. Any failure goes to handleError with the logout
 * callback.
 */
package ru.tortatix.krona.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Scheme

private suspend fun uploadPickedScheme(
    locationId: Int,
    context: Context,
    onLogout: () -> Unit,
    uri: Uri,
    schemes: MutableState<List<Scheme>>,
    activeSchemeId: MutableState<Int>,
    uploading: MutableState<Boolean>
) {
    try {
        // Compression runs on the Default dispatcher. A null result becomes an exception, so the
        // catch below handles it like an upload error.
        val data = withContext(Dispatchers.Default) {
            compressScheme(context, uri)
        } ?: throw IllegalStateException("Не удалось прочитать изображение")
        val created = Scheme.parse(Api.uploadScheme(locationId, data))
        // Appends only if the id is absent, so the list never gets a duplicate entry for one
        // scheme.
        if (schemes.value.none { it.id == created.id }) schemes.value = schemes.value + created
        activeSchemeId.value = created.id
        toast(context, "Схема загружена")
    } catch (e: Exception) {
        handleError(context, e, onLogout)
    } finally {
        // Runs after success or any exception, so the uploading flag is always cleared.
        uploading.value = false
    }
}
