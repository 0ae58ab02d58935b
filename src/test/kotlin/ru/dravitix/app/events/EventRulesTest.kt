/*
 * Checks the event helpers' wording and the results view of a closed event. The countdown and vote
 * texts are plain function calls; the results check composes EventScreen for event 3 and compares
 * where the song titles sit on screen.
 */
package ru.dravitix.app.events

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.EventScreen
import ru.dravitix.app.ui.fmtVotes
import ru.dravitix.app.ui.leftTxt

/** The events' own rules: countdown and vote wording, the results order of a closed event. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class EventRulesTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    @Before fun setUp() = SiteServer.ensure()

    @Test fun countdownAndVoteWords() {
        // 273 840 s = 3 × 86 400 + 4 × 3 600 + 240, and the leftover minutes are dropped once days
        // are shown.
        assertEquals("3 дн 4 ч", leftTxt(1000.0 + 273840, 1000.0))
        // 7 500 s = 2 × 3 600 + 300 gives hours and minutes.
        assertEquals("2 ч 5 мин", leftTxt(7500.0, 0.0))
        assertEquals("1 мин", leftTxt(10.0, 500.0))                 // past dates clamp to a minute
        // Fractional votes use a decimal comma, and the noun's form follows the number.
        assertEquals("2,5 голоса", fmtVotes(2.5))
        assertEquals("5 голосов", fmtVotes(5.0))
    }

    @Test fun closedEventListsByPlaceWithThePrize() {
        compose.setContent { DravitixTheme { EventScreen(3) } }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("ИТОГИ ГОЛОСОВАНИЯ").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("🏆1").assertExists()                 // one prize place: the most voted song
        val y = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        // Songs are listed from most to fewest votes.
        assertTrue(y("Лоу-фай вечер") < y("Северный свет") && y("Северный свет") < y("Ночной трамвай"))
        compose.onNodeWithText("2 голоса").assertExists()
    }
}
