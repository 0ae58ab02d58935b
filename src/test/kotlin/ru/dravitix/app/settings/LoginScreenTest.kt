/*
 * Starts signed out, so CabinetScreen shows the login form, and then checks the mail link, a
 * malformed address and the Yandex button against SiteServer. Each wait idles the main looper so
 * the screen's coroutines, which run on Dispatchers.Main, can move forward.
 */
package ru.dravitix.app.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.CabinetScreen
import ru.dravitix.app.ui.DravitixTheme

/** Signing in from the Кабинет tab while signed out (LoginScreen inside CabinetScreen), against stubs/site. */
@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    @Before fun setUp() {
        // SiteServer is brought up before Api.init, and the session is logged out so that Cabinet
        // shows the login form.
        SiteServer.ensure(); Api.init(ApplicationProvider.getApplicationContext()); runBlocking { Session.logout() }
        compose.setContent { DravitixTheme { CabinetScreen() } }
        // Every test starts only after the login form has appeared.
        see("Войти через Яндекс")
    }

    /**
     * The flag part switches to substring matching, which the «Письмо ушло» line needs because it
     * carries the address.
     */
    private fun see(t: String, part: Boolean = false) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(); compose.onAllNodesWithText(t, substring = part).fetchSemanticsNodes().isNotEmpty() }
    private fun mail(address: String) {
        compose.onNode(hasSetTextAction()).performTextInput(address)
        compose.onNodeWithText("Прислать ссылку").performClick()
    }

    @Test fun mailLinkIsSentAndSignsIn() {
        val address = "login-${System.nanoTime()}@ex.example"
        mail(address)
        see("Письмо ушло на $address.", true)
        // Stands in for following the mail's link by exchanging the site's code directly.
        runBlocking { Session.exchange(SiteServer.mailCode(address)) }
        compose.waitUntil(10_000) { Session.me.value != null }
        // Once the user is signed in, the login form is gone.
        assertTrue(compose.onAllNodesWithText("Прислать ссылку").fetchSemanticsNodes().isEmpty())
    }

    @Test fun malformedAddressShowsTheSitesMessage() {
        // The site rejects «a@b», and the screen shows the site's own message without reporting a
        // sent letter.
        mail("a@b")
        see("Адрес почты выглядит неверно")
        assertTrue(compose.onAllNodesWithText("Письмо ушло", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun yandexSignsIn() {
        compose.onNodeWithText("Войти через Яндекс").performClick()
        // Against the stubs, Yandex sign-in completes without any further input.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); Session.me.value != null }
        assertEquals(null, compose.onAllNodesWithText("Войти через Яндекс").fetchSemanticsNodes().firstOrNull())
    }
}
