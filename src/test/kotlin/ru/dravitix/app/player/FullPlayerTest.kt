/*
 * Drives the full-screen player and the feed in compose while the test moves the main clock by
 * hand. Play.until steps Robolectric's looper so the real Hub player keeps moving. The tests play
 * queues of SiteServer tracks and act through the UI: a tap on the seek bar, vertical swipes for
 * next and previous, the source chip with its sleep timer, a tapped lyrics line, and a swipe in
 * the feed. Each test starts signed out, and afterwards closes both overlays and ends the player.
 */
package ru.dravitix.app.player

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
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
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Feed
import ru.dravitix.app.ui.FeedHost
import ru.dravitix.app.ui.FullPlayer
import ru.dravitix.app.ui.FullPlayerHost

/**
 * The fixed phone size makes the tap coordinates below land on the same controls on every run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")   // a phone's screen: the lyrics fit under the disc
class FullPlayerTest {
    @get:Rule val compose = createComposeRule()
    /**
     * With autoAdvance off, recomposition and animations move only when frames() or advanceTimeBy
     * is called.
     */
    @Before fun up() { Play.start(signIn = false); compose.mainClock.autoAdvance = false }
    /**
     * FullPlayer.open and Feed.open are global states, so they are reset here or they would carry
     * over into the next test.
     */
    @After fun down() { FullPlayer.open.value = false; Feed.open.value = null; Play.end() }

    private fun tracks(vararg ids: Int) = runBlocking { ids.map { Api.track(it) } }
    /**
     * One call advances the compose clock by 300 ms, enough for one step of UI to settle.
     */
    private fun frames() = compose.mainClock.advanceTimeBy(300)
    /**
     * Waits up to 20 s until the given track is both current and playing.
     */
    private fun playing(id: Int) = Play.until(20_000) { Hub.state.value.track?.id == id && Hub.state.value.playing }

    @Test fun seeksSwipesAndSleeps() {
        val ts = tracks(112, 106, 103)
        compose.setContent { DravitixTheme { FullPlayerHost() } }
        Hub.playQueue("Тест", ts, 0)
        FullPlayer.show()
        playing(112); frames()
        compose.onNodeWithText(ts[0].title).assertExists()
        // the seek bar at the bottom: a tap at the middle
        compose.onRoot().performTouchInput { click(Offset(width / 2f, height - 10.dp.toPx())) }
        Play.until(2_000) { abs(Hub.player.currentPosition - 32_000) < 1_500 }
        // swipe up: the next track
        compose.onRoot().performTouchInput { swipeUp() }
        frames()
        playing(106); frames()
        // The chip shows the queue position: the second of three tracks.
        compose.onNodeWithText("2 / 3").assertExists()
        // the source chip opens «ЧЕ» with the sleep timer
        compose.onNodeWithText("2 / 3").performClick(); frames()
        compose.onNodeWithText("15 мин").performClick(); frames()
        // sleepUntil holds an absolute wall-clock time, so it is compared with now plus 15
        // minutes, allowing 5 s of slack.
        assertTrue(abs(Hub.sleepUntil.value - System.currentTimeMillis() - 15 * 60_000) < 5_000)
        Hub.sleepIn(0)
        compose.onRoot().performTouchInput { swipeDown() }   // swipe down: the previous one
        frames()
        playing(112)
    }

    @Test fun lyricsFollowAndSeekOnATappedLine() {
        val ts = tracks(101)
        compose.setContent { DravitixTheme { FullPlayerHost() } }
        Hub.playQueue("Тест", ts, 0)
        FullPlayer.show(lyrics = true)
        playing(101)
        // Each poll advances frames, because with the clock held the lyrics would never compose.
        Play.until(5_000) { frames(); compose.onAllNodesWithTextCount("Нас качает тёплый ветер") > 0 }
        compose.onNodeWithText("Нас качает тёплый ветер").performClick()   // line 4 of 4: 43 s
        frames()
        Play.until(2_000) { abs(Hub.player.currentPosition - 43_000) < 1_500 }
        // the lines follow the time: two before the sung one stay, the first is gone
        Play.until(2_000) { frames(); compose.onAllNodesWithTextCount("Солнце над заливом тает") == 0 }
        compose.onNodeWithText("Город медленно вздыхает").assertExists()
    }

    @Test fun feedPlaysTheSettledPage() {
        val ts = tracks(110, 106)
        compose.setContent { DravitixTheme { FeedHost() } }
        Feed.show("Тест", ts)
        frames()
        playing(110)
        // The feed names its queue source with its own "Лента · " prefix before the given name.
        assertEquals("Лента · Тест", (Hub.state.value.source as Source.Queue).name)
        compose.onRoot().performTouchInput { swipeUp() }
        // Frames are advanced while polling so the pager can settle on the next page, which
        // switches the track.
        Play.until(5_000) { frames(); Hub.state.value.track?.id == 106 }
        playing(106)
    }

    /**
     * Returns the number of matching nodes without asserting, so a poll can wait for zero as well
     * as for some.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().size
}
