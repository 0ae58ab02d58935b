/*
 * Tests the listener's cabinet, MeloScreen, on the Кабинет tab. Each test signs in a fresh
 * account, seeds listens, likes, playlists or mentions through the API, and then drives the
 * screen. Playback checks read Hub.state: the active source must be a Source.Queue with the
 * expected name, track order and index. The shuffle check repeats until the order changes. Hub is
 * global, so it is stopped after each test, and the main looper is idled so its pending work
 * finishes.
 */
package ru.dravitix.app.listener

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source
import ru.dravitix.app.ui.Bell
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.MeloScreen
import ru.dravitix.app.ui.currentTab
import ru.dravitix.app.ui.plural

/** The listener's cabinet (Меломан) as the Кабинет tab shows it, against stubs/site. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp")
class MeloTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Sets the tab to 4 first, since the screen is shown as part of that tab.
     */
    @Before fun setUp() { SiteServer.ensure(); currentTab.value = 4 }
    /**
     * Stops playback started by the test so the next test starts with an empty Hub.
     */
    @After fun down() { Hub.stop(); ShadowLooper.idleMainLooper() }

    private fun signIn(email: String) = runBlocking { Session.emailStart(email); Session.exchange(SiteServer.mailCode(email)); Session.refresh() }
    private fun fresh(tag: String) = "$tag-${System.nanoTime()}@ex.example"
    /**
     * The same event POSTs as the audience test, without a source.
     */
    private fun listen(id: Int, vararg kinds: String) = runBlocking { for (k in kinds) Api.call("/api/tracks/$id/$k", "POST") }
    /**
     * Exact text match, unlike the substring helpers elsewhere.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Unchecked cast; it throws if anything other than a queue is playing.
     */
    private fun queue() = Hub.state.value.source as Source.Queue
    /**
     * A safe cast, so it returns false while nothing or another source plays, and the wait keeps
     * polling.
     */
    private fun queued(name: String, ids: List<Int>, i: Int) = (Hub.state.value.source as? Source.Queue)?.let { q ->
        q.name == name && q.tracks.map { it.id } == ids && q.index == i } == true

    /** «Вперемешку» until the order differs from [plain] (it may come out the same by chance). */
    private fun shuffled(plain: List<Int>) {
        val ids = { queue().tracks.map { it.id } }
        // With two tracks a shuffle keeps the order half the time, so 30 tries leave about a 2^-30
        // chance of a false failure.
        for (i in 1..30) { compose.onNodeWithText("Вперемешку").performClick(); compose.waitForIdle(); if (ids() != plain) break }
        // Same set of ids, so shuffling neither drops nor duplicates tracks.
        assertEquals(plain.toSet(), ids().toSet())
        assertTrue(ids() != plain)
    }

    @Test fun homeCountersRecentUnheardWeekAndLikesPlayed() {
        signIn(fresh("melo"))
        // Two songs played and one completed, which gives "послушали 2 … дослушали 1".
        listen(104, "play", "heard", "complete"); listen(108, "play", "heard")
        runBlocking { Library.vote(101); Library.vote(112) }
        // Read from the server so the expected count matches whatever the catalogue holds.
        val unheard = runBlocking { Library.listener() }.unheard
        compose.setContent { DravitixTheme { MeloScreen(true) } }
        shown("Северный свет")
        compose.onNodeWithText("песен слушал").assertExists()
        shown("послушали 2 песни · дослушали 1 · ♥ 2")
        // plural picks the phrase, e.g. 1 → "песня ждёт", 3 → "песни ждут", 7 → "песен ждут".
        shown("${plural(unheard, "песня ждёт", "песни ждут", "песен ждут")} вас в каталоге")
        // the liked songs, newest first, and shuffled
        compose.onNodeWithText("Слушать").performClick()
        // Newest like first: 112 was liked after 101, so the queue is [112, 101] at index 0.
        compose.waitUntil(5_000) { queued("Мне нравится", listOf(112, 101), 0) }
        shuffled(listOf(112, 101))
        compose.onNodeWithText("Слушать непрослушанные →").performClick()
        assertTrue(Library.openUnheard.value)
        // The link sets Library.openUnheard and switches to tab 1.
        assertEquals(1, currentTab.value)
    }

    @Test fun playlistPagePlaysAndShuffles() {
        signIn(fresh("pl"))
        // A short random suffix keeps playlist names apart within the same account list.
        val name = "Дорога ${System.nanoTime() % 1000}"
        runBlocking { Library.createPlaylist(name).let { id -> listOf(104, 108, 110).forEach { Library.addTo(id, it) } } }
        compose.setContent { DravitixTheme { MeloScreen(false) } }
        shown(name)
        compose.onNodeWithText(name).performClick()
        shown("Вперемешку")
        compose.onNodeWithText("Слушать").performClick()
        compose.waitUntil(5_000) { queued(name, listOf(104, 108, 110), 0) }
        shuffled(listOf(104, 108, 110))
        compose.onNodeWithText("Северный свет").performClick()
        // Tapping the song restarts the same queue at the index the test expects for «Северный
        // свет», 1.
        compose.waitUntil(5_000) { queued(name, listOf(104, 108, 110), 1) }
    }

    @Test fun mentionsListAndMarkRead() {
        val m = fresh("ment"); signIn(m)
        // A second fresh account mentions the first by the local part of its address.
        signIn(fresh("caller")); runBlocking { Chat.send("@${m.substringBefore('@')} как тебе «Бетон»?") }
        signIn(m)
        assertEquals(1, Bell.state.value.mentions)
        compose.setContent { DravitixTheme { MeloScreen(true) } }
        shown("@${m.substringBefore('@')} как тебе «Бетон»?")
        compose.onNodeWithText("Прочитано").performClick()
        // Marking read clears the counter locally, and the button disappears.
        compose.waitUntil(5_000) { Bell.state.value.mentions == 0 }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Прочитано").fetchSemanticsNodes().isEmpty() }
        runBlocking { Session.refresh() }
        // A refresh from the server still shows zero, so the read mark was saved.
        assertEquals(0, Bell.state.value.mentions)
    }

    @Test fun menuSignsOut() {
        signIn(fresh("out"))
        compose.setContent { DravitixTheme { MeloScreen(true) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Выйти").performClick()
        // Signing out clears Session.me locally; the refresh below checks the server session is
        // gone too.
        compose.waitUntil(10_000) { Session.me.value == null }
        runBlocking { Session.refresh() }
        assertEquals(null, Session.me.value)
    }
}
