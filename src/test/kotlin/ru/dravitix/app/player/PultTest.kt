/*
 * Checks the compact player bar against a real Hub queue. The bar shows the current title, its
 * next button moves to the second track, pause stops playback, and stop clears Hub's source.
 * Compose time is advanced by hand after each wait, so the bar recomposes with the new state.
 */
package ru.dravitix.app.player

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Pult

@RunWith(AndroidJUnit4::class)
class PultTest {
    @get:Rule val compose = createComposeRule()
    @Before fun up() = Play.start(signIn = false)
    @After fun down() = Play.end()

    @Test fun barShowsAndControls() {
        val ts = runBlocking { listOf(Api.track(110), Api.track(106)) }
        // Set before setContent, so compose time passes only through advanceTimeBy.
        compose.mainClock.autoAdvance = false
        compose.setContent { DravitixTheme { Pult() } }
        Hub.playQueue("Тест", ts, 0)
        Play.until(20_000) { Hub.state.value.playing }
        // Gives the bar 100 ms of compose time to pick up the new state before its title is
        // checked.
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText(ts[0].title).assertExists()
        compose.onNodeWithContentDescription("Следующий").performClick()
        Play.until(20_000) { Hub.state.value.track?.id == ts[1].id && Hub.state.value.playing }
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText(ts[1].title).assertExists()
        compose.onNodeWithContentDescription("Пауза").performClick()
        Play.until(2_000) { !Hub.state.value.playing }
        compose.onNodeWithContentDescription("Стоп").performClick()
        // Checked without waiting: stop clears the source at once.
        assertEquals(null, Hub.state.value.source)
    }
}
