/*
 * Drives the battle screens through Nav: showStack composes whichever battle screen is on top of
 * Nav.stack, so pushing a Screen or clicking something that navigates changes what is drawn. Setup
 * goes through the API as seeded accounts, then the UI is used as another account; Session is
 * shared, so each signIn switches who both the helpers and the screen act as. Nav is cleared
 * before every test and Hub stopped after it, with the main looper drained so no playback outlives
 * the test.
 */
package ru.dravitix.app.tops

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub
import ru.dravitix.app.ui.BattleNewScreen
import ru.dravitix.app.ui.BattleScreen
import ru.dravitix.app.ui.BattlesScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen

/** Battles against stubs/site: the list, a battle's page, a challenge and its answer. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class BattlesTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)   // effects on the main thread, as in the app

    @Before fun setUp() { SiteServer.ensure(); Nav.clear() }
    /**
     * Draining the looper after stop lets queued player callbacks run before the next test.
     */
    @After fun stop() { Hub.stop(); ShadowLooper.idleMainLooper() }

    private fun signIn(e: String) = runBlocking { Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)) }
    /** A challenge sent by [e]'s song [mine] (to [rival]'s song, or open to all). */
    private fun challenge(e: String, mine: Int, rival: Int?): Int {
        signIn(e)
        // JSONObject.NULL sends an explicit null for an open call; putting a Kotlin null would
        // drop the key.
        val b = JSONObject().put("track_id", mine).put("opponent_track_id", rival ?: JSONObject.NULL)
        return runBlocking { Api.call("/api/battles/new", "POST", Api.json(b)) }.getInt("battle_id")
    }
    /**
     * Signs in as e first, so the accept is made by that account, which stays signed in
     * afterwards.
     */
    private fun accept(e: String, id: Int) { signIn(e); runBlocking { Api.battle(id).get("/accept") } }
    private fun battle(id: Int) = runBlocking { Api.battle(id).get() }.getJSONObject("battle")

    /** The screen on top of the stack, as the shell draws it. */
    private fun showStack() = compose.setContent {
        DravitixTheme {
            val stack by Nav.stack.collectAsState()
            // An empty stack or any other screen falls back to the list.
            when (val s = stack.lastOrNull()) {
                is Screen.BattleNew -> BattleNewScreen(s.vs, s.t, s.my)
                is Screen.Battle -> BattleScreen(s.id)
                else -> BattlesScreen()
            }
        }
    }
    /**
     * Each poll drains the main looper so effects posted there run before the condition is
     * checked.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    private fun shows(text: String, sub: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * onNodeWithText fails if the text matches no node or several.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun browseMineActiveOpenDone() {
        // An open call and a running battle exist before the list loads, so each section has
        // content.
        challenge("mark@mail.example", 105, null)
        accept("lisa@mail.example", challenge("ilya@mail.example", 111, 102))
        // The last signIn was the accepting account, so the list is seen by one side of the
        // running battle.
        showStack()
        shows("Ваши баттлы"); shows("Идёт сейчас"); shows("Скоро"); shows("Завершились")
        shows("Лоу-фай вечер"); shows("открытый вызов — ждёт соперника")          // mark's open call
        until { compose.onAllNodesWithText("Ночной трамвай").fetchSemanticsNodes().size == 2 } // mine and running
        shows("🏆 Солнце над заливом"); shows("завершён")                          // the site's past battle
        click("Бросить вызов →")
        // BattleNew with its defaults is the blank challenge form.
        assertEquals(Screen.BattleNew(), Nav.stack.value.last())
    }

    @Test fun battlePageListenVoteOnceAndComment() {
        // Track 112 ends up as side a and 107 as side b, as the vote keys below show.
        val id = challenge("ilya@mail.example", 112, 107)
        accept("olga@mail.example", id)
        // A fresh account votes, so it is neither side.
        signIn("fan-${System.nanoTime()}@ex.example")
        Nav.open(Screen.Battle(id)); showStack()
        shows("После дождя"); shows("Туман над полем")
        // Both songs are played in turn, each wait confirming Hub's current track switched.
        for ((i, tid) in listOf(112, 107).withIndex()) {
            compose.onAllNodesWithContentDescription("Слушать")[i].performClick()
            until { Hub.state.value.track?.id == tid }
        }
        compose.onAllNodesWithText("Голосовать")[0].performClick()
        shows("✓ Ваш голос"); assertEquals("Голос учтён", ShadowToast.getTextOfLatestToast())
        // Votes come back as doubles; the first button is side a.
        assertEquals(1.0 to 0.0, battle(id).getJSONObject("votes").let { it.getDouble("a") to it.getDouble("b") })
        // Once a side shows the voted mark only one Голосовать is left, so click finds a single
        // node.
        click("Голосовать")                                 // the other song: the one vote moves
        until { battle(id).getJSONObject("votes").getDouble("b") == 1.0 }
        // A second vote moves the one vote instead of adding: a drops back to 0.
        assertEquals(0.0, battle(id).getJSONObject("votes").getDouble("a"), 0.0)
        shows("Почему эта песня лучше?")
        compose.onNode(hasSetTextAction()).performTextInput("Туман честнее")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The comment is labelled with the side now voted for, the song that received the moved
        // vote.
        shows("Туман честнее"); shows("за «Туман над полем»")
    }

    @Test fun challengeTheRivalAcceptsThenWithdraws() {
        signIn("lisa@mail.example")
        Nav.open(Screen.BattleNew()); showStack()
        // In this mode the user's own song is picked first, and rivals' songs near it are listed
        // after.
        click("Вызвать автора")
        click("Солнце над заливом")                         // own song first: rivals close to it
        shows("Бас в груди"); click("Бас в груди")           // a rival of markbeat's
        shows("Выбрать другую песню", sub = true)
        compose.onNode(hasSetTextAction()).performTextInput("Лето против баса")
        compose.onNode(hasText("Бросить вызов") and hasClickAction()).performClick()
        // Sending replaces the form with the new battle's page; single() below also asserts the
        // form left the stack.
        until { Nav.stack.value.lastOrNull() is Screen.Battle }
        assertEquals("Вызов брошен — автор ответит в письме", ShadowToast.getTextOfLatestToast())
        val id = (Nav.stack.value.single() as Screen.Battle).id
        shows("ждёт ответа соперника")
        // The rival signs in while the page stays open, and it now offers accept and decline.
        signIn("mark@mail.example")
        shows("Вам бросили вызов — примите или откажитесь")
        click("Принять вызов")
        // Accepting makes the status active on the server, not only on the page.
        shows("идёт · ещё", sub = true); assertEquals("active", battle(id).getString("status"))
        // The second click confirms in the dialog.
        click("Передумали? Выйти из батла"); click("Выйти")
        shows("Батл не состоялся: MarkBeat", sub = true); shows("Вызов снова открыт", sub = true)
        assertEquals("Вы вышли из батла", ShadowToast.getTextOfLatestToast())
    }

    @Test fun theRivalDeclinesAndAnOpenCallIsAnsweredWithASong() {
        val id = challenge("lisa@mail.example", 103, 108)
        // vs, t and my prefill the rival, their song and the user's own song, so the form can be
        // sent at once.
        Nav.open(Screen.BattleNew(vs = 3, t = 108, my = 103)); showStack()   // the same rival again this week
        until { compose.onAllNodesWithText("Выбрать другую песню").fetchSemanticsNodes().size == 2 }  // both songs chosen
        compose.onNode(hasText("Бросить вызов") and hasClickAction()).performClick()
        until { ShadowToast.getTextOfLatestToast() == "С одним автором — не чаще раза в неделю" }
        // The refused send leaves the form as the only screen, with its presets intact.
        assertEquals(Screen.BattleNew(3, 108, 103), Nav.stack.value.single())
        // The challenged author opens the first battle and declines it.
        signIn("olga@mail.example"); Nav.open(Screen.Battle(id))
        click("Отказаться"); shows("соперник отказался")
        // A new open call from that account, to be answered by the first user with a song.
        val open = challenge("olga@mail.example", 109, null)
        signIn("lisa@mail.example"); Nav.open(Screen.Battle(open))
        // Accepting an open call asks for a song and says which songs match the call most closely.
        click("Принять вызов"); shows("Ближе всего к вызову: совпали настроение")
        click("Солнце над заливом"); shows("идёт · ещё", sub = true)
        // The chosen song 101 becomes side b of the battle.
        assertEquals(101, battle(open).getJSONObject("b").getInt("id"))
    }
}
