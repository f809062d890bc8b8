package ru.tortatix.krona

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.tortatix.krona.data.Session

class LoginTest : AppTest() {
    /**
     * Text fields are found by their label, which hasText matches.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun signIn(user: String, password: String) {
        field("Логин").performTextClearance()
        // An empty value is not typed, so the field stays cleared.
        if (user.isNotEmpty()) field("Логин").performTextInput(user)
        field("Пароль").performTextClearance()
        if (password.isNotEmpty()) field("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun userWithLandingLocationSignsInAndLandsOverTheList() {
        start()
        waitText("Войти")
        signIn("ВМФ", "vmf-2024")
        // ВМФ's login result names location 1: its screen opens on top of the list.
        waitDescription("Назад")
        waitText("Адмиралтейство, главный корпус")
        assertTrue(Session.isLoggedIn)
        assertEquals("ВМФ", Session.username)
        compose.onNodeWithContentDescription("Назад").performClick()
        waitText("Объекты")
        waitText("Кронштадт, Морской собор")
    }

    @Test
    fun refusesEmptyFieldsWrongPasswordAndUsersOutsideTheAllowlist() {
        start()
        waitText("Войти")
        signIn("ВМФ", "wrong")
        waitText("Неверный логин или пароль") // the server's own text
        assertFalse(Session.isLoggedIn)

        // The server accepts guest; the app's allowlist does not, and nothing may be stored.
        signIn("guest", "guest")
        waitText("Пользователю «guest» вход в приложение не разрешён")
        // No token either: the refusal happens before anything is stored.
        assertNull(Session.token)
        assertTrue(shown("Войти"))

        // With the server gone, a request that went out would end in "Нет связи с сервером";
        // only a refusal made before any request shows "Введите логин и пароль".
        server.stop()
        signIn("ВМФ", "")
        // Waiting for either message makes a wrongly sent request fail the assertion below instead
        // of timing out.
        waitUntil { shown("Введите логин и пароль") || shown("Нет связи с сервером") }
        assertFalse(shown("Нет связи с сервером"))
        // A real request now ends in the connection error, proving the server is down.
        signIn("ВМФ", "vmf-2024")
        waitText("Нет связи с сервером")
        signIn("", "vmf-2024")
        waitUntil { shown("Введите логин и пароль") }
        assertFalse(Session.isLoggedIn)
    }

    @Test
    fun logoutReturnsToLoginClearsSessionAndStaysLoggedOutOnNextStart() {
        val first = start()
        waitText("Войти")
        // The admin's login result names no landing location: the list itself shows.
        signIn(ServerRule.ADMIN, ServerRule.ADMIN_PASSWORD)
        waitText("Объекты")
        // No back arrow: the list is the first screen here.
        assertTrue(compose.onAllNodesWithContentDescription("Назад").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Выйти").performClick()
        waitText("Войти")
        assertFalse(Session.isLoggedIn)
        assertNull(Session.token)
        // A fresh activity checks that the logout outlives the one it happened in.
        first.close()
        start()
        waitText("Войти")
        assertFalse(shown("Объекты"))
    }
}
