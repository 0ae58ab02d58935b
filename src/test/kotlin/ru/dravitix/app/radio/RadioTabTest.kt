/*
 * Drives RadioScreen under a Compose rule whose clock moves only by hand: each until step advances
 * 50 ms of frames and then checks its condition, for at most 20 s. The tests cover listening and
 * stopping, switching stations from the tuner, a guest's like sending them to another tab, and the
 * RadioHist list itself.
 */
package ru.dravitix.app.radio

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Play
import ru.dravitix.app.player.Source
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.RadioHist
import ru.dravitix.app.ui.RadioScreen
import ru.dravitix.app.ui.currentTab
import ru.dravitix.app.ui.plural

/** The Радио tab against stubs/site: on air, play/stop, the tuner, next-up and history. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class RadioTabTest {
    @get:Rule val compose = createComposeRule()
    /**
     * With autoAdvance off, frames move only through the advanceTimeBy inside until.
     */
    @Before fun up() { Play.start(signIn = false); compose.mainClock.autoAdvance = false }
    @After fun down() = Play.end()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** The player's time, the screen's frames and the loads' replies pass together until [cond]. */
    private fun until(cond: () -> Boolean) = Play.until(20_000) { compose.mainClock.advanceTimeBy(50); cond() }
    private fun open() {
        compose.setContent { DravitixTheme { RadioScreen() } }
        // Waits for all three sections, so that later clicks find their nodes.
        until { shown("▶ Слушать эфир") && shown("Тюнер") && shown("Дальше в эфире") }
    }

    @Test fun listensToTheBroadcast() {
        open()
        compose.onNodeWithText("▶ Слушать эфир").performClick()
        until { Hub.state.value.playing && Hub.state.value.radio != null }
        val r = Hub.state.value.radio!!
        // The offset is in seconds and the position in milliseconds. For an offset of 42, the
        // position must lie between 40 500 and 43 500.
        assertTrue("${Hub.player.currentPosition} vs ${r.offset}", abs(Hub.player.currentPosition - r.offset * 1000) < 1_500)
        // what is on air, what comes next, and the listeners once the heartbeat has counted us
        until { shown(r.track.title) && shown(r.next.first().title) && shown("■ Стоп") }
        // The line uses plural(n, one, few, many), and the count must be above zero before the
        // text is checked.
        until { Hub.state.value.radio!!.listeners.let { n -> n > 0 && shown("в эфире " + plural(n, "слушатель", "слушателя", "слушателей")) } }
        until { shown("■ Стоп") }
        compose.onNodeWithText("■ Стоп").performClick()
        // The source is cleared by the click itself, before any frame is advanced.
        assertEquals(null, Hub.state.value.source)
        until { shown("▶ Слушать эфир") }
    }

    @Test fun tunerSwitchesRadioAndKeepsHistory() {
        open()
        compose.onNodeWithText("▶ Слушать эфир").performClick()
        until { Hub.state.value.playing }
        val was = Hub.state.value.track!!
        // a radio whose song differs from the one on the broadcast now
        val list = runBlocking { Api.call("/api/radio/list") }.getJSONArray("radios")
        // Starting from index 1, takes the first station whose "now" does not begin with the
        // current title plus " —". That way a switch shows up as a change of track id.
        val other = (1 until list.length()).map { list.getJSONObject(it) }.first { !it.optString("now").startsWith(was.title + " —") }
        // The name can appear more than once on screen, so the last node is the one clicked.
        compose.onAllNodesWithText(other.getString("name")).onLast().performClick()
        until { Hub.station.value == other.getInt("id") && Hub.state.value.playing && Hub.state.value.track!!.id != was.id }
        assertEquals(Source.Radio, Hub.state.value.source)
        assertEquals(other.getString("genre"), Hub.state.value.track!!.genre)
        // The track that was playing before moves into «Было в эфире».
        until { shown("📻 " + other.getString("name")) && shown("Было в эфире") && shown(was.title) }
    }

    @Test fun guestLikeGoesToTheCabinet() {
        runBlocking { Session.logout() }
        open()
        currentTab.value = 0
        until { shown("Нравится") }
        // While signed out, tapping the like on tab 0 switches currentTab to 4.
        compose.onNodeWithText("Нравится", substring = true).performClick()
        assertEquals(4, currentTab.value)
    }

    @Test fun historyKeepsFiveWithoutTheCurrentTrack() {
        val ts = runBlocking { Api.tracks("id", 7) }
        // The first saw makes ts[0] current, and the list is then emptied, so the sequence starts
        // clean.
        RadioHist.saw(ts[0]); RadioHist.items.clear()
        RadioHist.saw(ts[1]); RadioHist.saw(ts[1]); RadioHist.saw(ts[0])
        assertEquals(listOf(ts[1].id), RadioHist.items.map { it.id })   // A, B, B, A leaves [B]
        for (t in ts.drop(2).take(5)) RadioHist.saw(t)
        // Each saw pushes the previous current track to the front, skips a repeat of the same
        // track and keeps five. After t2 to t6, t6 is current and t1, the sixth, is dropped.
        assertEquals(listOf(ts[5], ts[4], ts[3], ts[2], ts[0]).map { it.id }, RadioHist.items.map { it.id })
    }
}
