package ru.tortatix.krona

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The start as Android does it: the manifest's KronaApp, then MainActivity. Screenshots go to target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startsAtLoginWithoutSessionAndAtLocationsWithOne() {
        // Proves the manifest's KronaApp was created, as on a real Android start.
        assertTrue(context is KronaApp)
        val first = start()
        waitText("Войти")
        screenshot(first, "start-login")
        first.close()

        // With a session, login is skipped and the locations list appears.
        val second = startAs()
        waitText("Адмиралтейство, главный корпус")
        screenshot(second, "start-locations")
    }
}
