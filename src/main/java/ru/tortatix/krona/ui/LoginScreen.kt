/*
 * A login form that trims the user name, refuses empty fields before any request, and calls
 * Api.login. A session is saved and onLogin called only when the user name returned by the server
 * is in Session.ALLOWED_USERS; other users get an error message instead. busy disables the button
 * while a request runs, and error holds the message shown under the fields.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.launch
import ru.tortatix.krona.data.Api
import ru.tortatix.krona.data.Session

@Composable
fun LoginScreen(onLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Only the login is trimmed; the password is sent as typed, spaces included.
        val user = username.trim()
        // Empty fields are refused here, so no request is sent for them.
        if (user.isEmpty() || password.isEmpty()) {
            error = "Введите логин и пароль"
            return
        }
        // Setting busy disables the button from the next frame on, and error is cleared so an old
        // message does not stay beside a new attempt.
        busy = true
        error = null
        scope.launch {
            try {
                // The login request runs in the screen's coroutine scope.
                val result = Api.login(user, password)
                // The allowlist is checked before saving, so a refused user leaves no session.
                if (result.username in Session.ALLOWED_USERS) {
                    // The session is saved before onLogin, so the next screen already finds it.
                    Session.save(result)
                    onLogin()
                } else {
                    // The message names the user the server returned, which can differ from the
                    // text typed.
                    error = "Пользователю «${result.username}» вход в приложение не разрешён"
                }
            } catch (e: Exception) {
                // An IOException means the server could not be reached; otherwise the exception's
                // message is shown, with a generic fallback when it has none.
                error = if (e is IOException) "Нет связи с сервером" else e.message ?: "Ошибка входа"
            } finally {
                // finally clears busy on success, refusal and failure alike.
                busy = false
            }
        }
    }

    Scaffold(containerColor = KronaColors.bg) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text("Крона", color = KronaColors.dark, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Hint("Мониторинг датчиков трещин и наклона")
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Логин") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The error line appears between the fields and the button only while error is
            // non-null.
            error?.let { Text(it, color = KronaColors.redDark) }
            // The button label switches to "Вход…" while busy.
            Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "Вход…" else "Войти")
            }
        }
    }
}
