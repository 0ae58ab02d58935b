/*
 * Runs the Tops screen in Compose under Robolectric against the local site server. Each test first
 * starts that server if needed, signs in a brand-new email account and votes for track 112, which
 * the tests expect to see as «После дождя» in the current weekly chart. The helpers poll for up to
 * 15 seconds. `until` also idles the main looper on each poll, so main-thread work such as player
 * updates can run; `shows` and `gone` only look for text nodes. After each test the player is
 * stopped and the looper drained.
 */
package ru.dravitix.app.tops

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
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
import ru.dravitix.app.ui.TopsScreen

/** The «Топы» tab against stubs/site: the weekly chart and its weeks, the AI chart by genre, the votes top. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class TopsTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)   // effects on the main thread, as in the app

    @Before fun setUp() = runBlocking {
        SiteServer.ensure()
        // `nanoTime` gives a new address on every run, so each sign-in creates a fresh account.
        val e = "tops-${System.nanoTime()}@ex.example"
        // `exchange` needs the code that `SiteServer` has mailed, which exists only after
        // `emailStart`, so the order matters.
        Session.emailStart(e); Session.exchange(SiteServer.mailCode(e))
        // The trailing `Unit` gives the expression-bodied `setUp` a `Unit` (void) return. Without
        // it, the function would return the call's result, and JUnit 4 rejects a `@Before` method
        // that is not void.
        Api.call("/api/tracks/112/vote", "POST"); Unit
    }

    @After fun stop() { Hub.stop(); ShadowLooper.idleMainLooper() }

    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    private fun shows(text: String, sub: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
    }
    private fun gone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Test fun weekChartAndItsWeeks() {
        // The week number is read from the API so the expected headings follow whichever week the
        // server is in.
        val n = runBlocking { Api.call("/api/charts/week").getInt("num") }
        compose.setContent { DravitixTheme { TopsScreen() } }
        shows("Чарт недели $n"); shows("Неделя ещё не закрыта", sub = true)
        shows("После дождя")                                   // the vote just cast
        // The previous week's chip shows that week's snapshot. The vote cast in `setUp` belongs to
        // this week, so its row must disappear there.
        compose.onNodeWithText("${n - 1} неделя").performClick()
        shows("Чарт недели ${n - 1}"); shows("Снимок в пятницу", sub = true)
        shows("На этой неделе ещё не голосовали"); gone("После дождя")
        compose.onNodeWithText("${n - 1} неделя").performClick()   // the chosen week again: back to this one
        shows("Чарт недели $n"); shows("После дождя")
    }

    @Test fun aiChartByGenreAndTheVotesTop() {
        compose.setContent { DravitixTheme { TopsScreen() } }
        compose.onNodeWithText("Рейтинг ИИ").performClick()
        shows("Рейтинг ИИ-критика"); shows("MarkBeat · Электроника")
        // This is a substring match because the chip's label goes on after the separator.
        compose.onNodeWithText("Рок · ", substring = true).performClick()
        shows("Рейтинг ИИ: Рок"); shows("Средний балл жанра", sub = true)
        shows("Громко"); gone("Бас в груди"); shows("выше", sub = true)
        compose.onNodeWithText("По голосам").performClick()
        shows("Живой чарт"); shows("После дождя")
        compose.onNodeWithText("Всё время").performClick()
        shows("Топ всех времён"); shows("Все голоса за всё время")
    }

    @Test fun tapOnAChartRowPlaysTheChartFromIt() {
        compose.setContent { DravitixTheme { TopsScreen() } }
        shows("После дождя")
        compose.onNodeWithText("После дождя").performClick()
        // `until`, not `shows`: the player state advances only when the main looper is idled.
        until { Hub.state.value.track?.id == 112 }
        // The cast throws, and so fails the test, if playback did not start from a queue.
        val q = Hub.state.value.source as Source.Queue
        assertEquals("Чарт недели", q.name)
        // The queue's current index must point at the tapped row.
        assertEquals(112, q.tracks[q.index].id)
    }

    @Test fun playAllStartsAtTheFirstRowThatCanPlay() {
        val signIn = { e: String -> runBlocking { Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)) } }
        // `setUp`'s account, which already voted for 112, votes for 110. A second account then
        // votes for 112 as well.
        runBlocking { Api.call("/api/tracks/110/vote", "POST") }
        signIn("tops2-${System.nanoTime()}@ex.example"); runBlocking { Api.call("/api/tracks/112/vote", "POST") }
        // the top row's song leaves the catalog: it stays in the chart, not playable
        val unlist = { v: Boolean -> runBlocking { Api.call("/api/tracks/112/unlisted", "PUT", Api.json(JSONObject().put("unlisted", v))) } }
        signIn("ilya@mail.example"); unlist(true)
        // `finally` relists track 112 even when a wait times out, since other tests expect to play
        // it.
        try {
            compose.setContent { DravitixTheme { TopsScreen() } }
            shows("После дождя"); shows("Громко")
            compose.onNodeWithText("Один клик — вся очередь").performClick()
            // Track 112 heads the chart but cannot play, so playback must start at the next
            // playable row, track 110.
            until { Hub.state.value.track?.id == 110 }
        } finally { unlist(false) }
    }
}
