package ru.tortatix.krona.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import ru.tortatix.krona.data.ApiException
import ru.tortatix.krona.data.Calc
import ru.tortatix.krona.data.Realtime
import ru.tortatix.krona.data.RtEvent

// Точка как разделитель при любой локали: экраны, которым нужна запятая, меняют её сами.
fun fmtNum(v: Double?, decimals: Int = 2): String =
    if (v == null) "—" else String.format(Locale.US, "%.${decimals}f", v)

/**
 * The tilt error value shows as "ошибка" instead of a number.
 */
fun fmtTilt(v: Double?): String = if (Calc.isTiltError(v)) "ошибка" else fmtNum(v)

/**
 * Locale.US fixes the digits; the time is in the device's default zone.
 */
fun fmtTime(ms: Long?): String =
    if (ms == null) "—" else SimpleDateFormat("dd.MM HH:mm", Locale.US).format(Date(ms))

fun fmtFullTime(ms: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date(ms))

// Без экспоненты и лишних нулей, чтобы parseInputNumber вернул то же значение.
fun inputValue(v: Double?): String = v?.toBigDecimal()?.stripTrailingZeros()?.toPlainString() ?: ""

/**
 * For example, " 1,5" gives 1.5. An empty string gives null, and "NaN" or "Infinity" parse but are
 * dropped as not finite.
 */
fun parseInputNumber(s: String): Double? =
    s.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

fun alertError(context: Context, text: String) {
    AlertDialog.Builder(context).setTitle("Ошибка").setMessage(text).setPositiveButton("OK", null).show()
}

/** 401 — сессия больше не действует: выход; остальные ошибки показываются. */
fun handleError(context: Context, error: Throwable, onLogout: () -> Unit) {
    when {
        // A screen that leaves cancels its requests; that is not an error to show.
        error is CancellationException -> Unit
        // 401 logs out after the toast; other errors leave the session in place.
        error is ApiException && error.code == 401 -> {
            toast(context, "Сессия истекла, войдите снова")
            onLogout()
        }
        error is IOException -> alertError(context, "Нет связи с сервером")
        else -> alertError(context, error.message ?: "Ошибка")
    }
}

/** Передаёт события Realtime с именами из kinds, пока экран показан. */
@Composable
fun RealtimeEffect(vararg kinds: String, onEvent: (RtEvent) -> Unit) {
    // The running collector always calls the latest handler without being restarted.
    val handler by rememberUpdatedState(onEvent)
    val names = kinds.toSet()
    // Keyed on the set of names, so the same kinds in another order do not restart collection.
    LaunchedEffect(names) {
        // Other events are ignored; collecting stops when the caller leaves composition.
        Realtime.events.collect { if (it.name in names) handler(it) }
    }
}
