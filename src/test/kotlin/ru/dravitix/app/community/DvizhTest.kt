/*
 * Seeds plays through freshly signed-in accounts, composes MovesScreen and checks what the feed
 * shows and what the player Hub does after taps. Each wait idles the main looper so posted work
 * runs. Session, Hub and the server keep state between tests, so the teardown stops playback and
 * cancels Hub's coroutines before the next test.
 */
package ru.dravitix.app.community

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.MovesScreen

/** The Движ tab against stubs/site: who listens to what, playing from the feed, showing oneself. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class DvizhTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    @Before fun setUp() { SiteServer.ensure() }
    /**
     * Stops playback, cancels Hub's child coroutines so none outlive the test, and drains tasks
     * still queued on the main looper.
     */
    @After fun stop() { Hub.stop(); Hub.scope.coroutineContext.cancelChildren(); ShadowLooper.idleMainLooper() }

    /** A new listener who has just played [tid]. */
    private fun listener(tid: Int): String = runBlocking {
        val e = "dv-${System.nanoTime()}@ex.example"
        Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)); Session.refresh()
        Api.call("/api/tracks/$tid/play", "POST"); e
    }
    /**
     * Idles the main looper on every check so that posted UI work runs while the test waits up to
     * 15 s.
     */
    private fun shows(text: String) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun seeWhoListensPlayAndShowMyself() {
        val other = runBlocking { Api.track(107) }
        listener(other.id)
        // The account that played 104 stays signed in while the screen is shown.
        listener(104)
        compose.setContent { DravitixTheme { MovesScreen() } }
        shows(other.title)
        shows("Покажитесь в ленте")
        // the on-air card may name the same song: tap its row in the feed
        compose.onNode(hasText(other.title) and hasContentDescription("Слушать")).performClick()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); Hub.state.value.track?.id == other.id }
        // Playing from the feed starts a queue named "Движ".
        assertEquals("Движ", (Hub.state.value.source as Source.Queue).name)
        // the eye in my own row shows me; without an avatar I stay an icon, and the card says so
        compose.onNodeWithContentDescription("Показать ваш аватар").performClick()
        shows("Показ включён, но аватара нет")
        // The site now records show as true for the signed-in user.
        assertTrue(runBlocking { Api.call("/api/dvizh") }.getJSONObject("me").getBoolean("show"))
        // the on-air card joins the radio
        shows("Сейчас в эфире:")
        compose.onNodeWithText("📻 Присоединиться").performClick()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); Hub.state.value.source == Source.Radio }
    }

    @Test fun signedOutSeesTheFeedAndNotNowHidesTheOffer() {
        val t = runBlocking { Api.track(109) }
        listener(t.id)
        runBlocking { Session.logout() }
        // The counter is used as a key; bumping it rebuilds MovesScreen as if the tab were opened
        // again.
        val tab = mutableIntStateOf(0)   // the tab opened again
        compose.setContent { DravitixTheme { key(tab.intValue) { MovesScreen() } } }
        shows(t.title)
        // A signed-out user gets no offer to appear in the feed.
        assertTrue(compose.onAllNodesWithText("Покажитесь в ленте").fetchSemanticsNodes().isEmpty())
        // Signs a new account in, so the reopened tab shows the offer.
        listener(t.id)
        tab.intValue++
        shows("Покажитесь в ленте")
        compose.onNodeWithText("Не сейчас").performClick()
        // "Не сейчас" hides the offer, and it stays hidden after the tab is opened again.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Покажитесь в ленте").fetchSemanticsNodes().isEmpty() }
        tab.intValue++
        shows(t.title)
        assertTrue(compose.onAllNodesWithText("Покажитесь в ленте").fetchSemanticsNodes().isEmpty())
    }
}
