/*
 * Drives an event's page in Compose under Robolectric against the local SiteServer. Each test
 * follows the same order: sign in through Session's email-code flow, push Screen.Event onto Nav,
 * then render whatever is on top of the stack. It then clicks buttons by their visible labels and
 * checks two things: what the screen shows (toasts and texts) and what the server's event JSON
 * says through Api.call. Nav's stack and the player Hub are global, so setUp clears the stack and
 * stop() halts the player, idling the main looper so its pending posts finish before the next
 * test.
 */
package ru.dravitix.app.events

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Play
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.EventScreen
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen

/** An event's page against stubs/site: entries, votes, the queue, teasers (the list: EventsTabTest). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class EventsTest {
    /**
     * Compose effects run in Dispatchers.Main, so coroutines the screen launches are driven by the
     * Robolectric main looper that until() idles by hand.
     */
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    @Before fun setUp() { SiteServer.ensure(); Nav.clear() }
    @After fun stop() { Hub.stop(); ShadowLooper.idleMainLooper() }

    /**
     * runBlocking keeps the three steps in order. emailStart requests a code, SiteServer.mailCode
     * reads the code the server issued, exchange trades it for a session, and refresh makes
     * Session current before any screen is drawn.
     */
    private fun signIn(e: String) = runBlocking { Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)); Session.refresh() }
    /**
     * nanoTime gives every call a brand-new account, so votes cast by earlier tests against the
     * same server never show up in the counters.
     */
    private fun fan() = signIn("fan-${System.nanoTime()}@ex.example")
    /**
     * Reads the event as the signed-in user sees it, to check server state apart from what the
     * screen claims.
     */
    private fun event(id: Int) = runBlocking { Api.call("/api/events/$id") }

    /** The screen on top of the stack, as the shell draws it. */
    private fun showStack() = compose.setContent {
        DravitixTheme {
            // Collecting the stack as state means a Nav.open after setContent recomposes to the
            // new top; any screen other than Screen.Event draws nothing.
            val stack by Nav.stack.collectAsState()
            when (val s = stack.lastOrNull()) {
                is Screen.Event -> EventScreen(s.id)
                else -> {}
            }
        }
    }
    /**
     * Each poll idles the main looper because toasts and player updates are posted there and are
     * not run by the compose clock alone. It gives up after 15 s.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    /**
     * Substring match, so marks or counters around a label such as "✓ Ракушки" still match.
     */
    private fun shows(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Only the latest toast is compared, and it must equal the text exactly.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    @Test fun enterOwnSongThenWithdrawIt() {
        signIn("lisa@mail.example")
        Nav.open(Screen.Event(1)); showStack()
        compose.onNodeWithText("🎵 Участвовать своей песней").performClick()
        compose.onNodeWithText("Ракушки").performClick()
        toast("Песня в ивенте!"); shows("✓ Ракушки"); shows("Вы уже участвуете")
        // After entering, the event's me.own list holds the picked song; the test expects
        // «Ракушки» to have id 103.
        assertEquals(103, event(1).getJSONObject("me").getJSONArray("own").getInt(0))
        compose.onNodeWithText("Забрать").performClick()
        toast("Песня снята с ивента"); shows("🎵 Участвовать своей песней")
        // Withdrawing leaves own empty, not just hidden on screen.
        assertEquals(0, event(1).getJSONObject("me").getJSONArray("own").length())
    }

    @Test fun voteWithinTheLimitUnvoteAndPlayTheQueue() {
        fan(); Nav.open(Screen.Event(2)); showStack()
        // The counter reads votes used / limit, which for event 2 is 2, starting at 0 for a new
        // fan.
        shows("· 0/2")
        compose.onAllNodesWithText("Голос")[0].performClick(); toast("Голос учтён"); shows("· 1/2")
        compose.onAllNodesWithText("Голос")[0].performClick(); shows("· 2/2")
        // A third vote over the limit is refused with a toast naming the limit; no counter change
        // is expected.
        compose.onAllNodesWithText("Голос")[0].performClick(); toast("Голоса закончились: их 2")
        // A voted entry is relabelled "✓ Голос", and clicking it takes the vote back: 2/2 becomes
        // 1/2, and the server's votes array has one element.
        compose.onAllNodesWithText("✓ Голос")[0].performClick(); toast("Голос забран"); shows("· 1/2")
        assertEquals(1, event(2).getJSONObject("me").getJSONArray("votes").length())
        compose.onAllNodesWithContentDescription("Слушать")[1].performClick()
        // Any of the three ids passes, since the test does not pin which entry the second
        // "Слушать" starts.
        until { Hub.state.value.track?.id in setOf(104, 107, 110) }
    }

    @Test fun aTeaserPlaysInItsOwnPlayerAndItsVoteWaitsUntilHeard() {
        fan(); Nav.open(Screen.Event(5)); showStack()
        shows("🎬 Тизеры участников")
        // A teaser's vote is refused until it has been listened to.
        compose.onAllNodesWithText("Голос")[0].performClick(); toast("Сначала послушайте тизер 30 секунд")
        compose.onAllNodesWithContentDescription("Слушать")[0].performClick()   // the first teaser's tile
        // Play.until polls up to 20 s for the teaser player's own time text, which proves playback
        // runs in that separate player.
        Play.until(20_000) { compose.onAllNodesWithText("0:58 / 0:02", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, Hub.state.value.track)                                // the main player stays out of it
    }

    @Test fun pastTheSubmitStageAnAuthorIsOfferedNoSong() {
        signIn("lisa@mail.example")
        Nav.open(Screen.Event(2)); showStack()
        shows("Ваше участие"); shows("· 0/2")
        // Event 2 is past its submit stage: the participation block and counter appear, but the
        // enter button is absent, so zero matching nodes are expected.
        assertEquals(0, compose.onAllNodesWithText("🎵 Участвовать своей песней").fetchSemanticsNodes().size)
    }
}
