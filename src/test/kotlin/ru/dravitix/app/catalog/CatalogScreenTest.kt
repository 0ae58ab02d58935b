/*
 * Runs the navigator, find and similar screens inside DravitixTheme against the stub site, with a
 * fresh signed-in account for each test. Most checks go through the player. A «Слушать» or
 * «Слушать всё» tap hands a queue to Hub, and queue() casts the current source to read the tracks
 * it holds. Helpers idle the main looper on every poll because effects run on Dispatchers.Main.
 * stop() ends playback after each test so Hub state does not leak into the next one. Counts in
 * labels, such as tempo rows, subgenre chips and track totals, depend on what the stub catalog
 * holds.
 */
package ru.dravitix.app.catalog

import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.ui.Qr
import ru.dravitix.app.ui.Strings
import ru.dravitix.app.ui.currentTab
import ru.dravitix.app.ui.TrackSheetHost
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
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
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.bpmFactor
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.FindScreen
import ru.dravitix.app.ui.Locate
import ru.dravitix.app.ui.NavigatorScreen
import ru.dravitix.app.ui.SimilarScreen

/** The Navigator tab (CatalogScreen), Find and Similar as the shell shows them, against stubs/site. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class CatalogScreenTest {
    /**
     * Effects run on Dispatchers.Main, which is why until drives the main looper itself.
     */
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    @Before fun signIn() = runBlocking {
        SiteServer.ensure()
        val e = "cat-${System.nanoTime()}@ex.example"
        Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)); Session.refresh(); Unit
    }
    @After fun stop() { Hub.stop(); ShadowLooper.idleMainLooper() }

    /**
     * Idles the main looper before each check so posted work and network replies can land within
     * the ten-second wait.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); cond() }
    /**
     * Acts on the first node with the text, so when a title appears twice, the first one in the
     * tree is used.
     */
    private fun click(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, substring = sub)[0].performClick()
    private fun n(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().size
    private fun shows(text: String, sub: Boolean = false) = until { n(text, sub) > 0 }
    private fun gone(text: String, sub: Boolean = false) = until { n(text, sub) == 0 }
    /**
     * onNode needs exactly one match, so this works only while the search field is the sole
     * editable node. Replacing the text, rather than appending, lets each query stand alone.
     */
    private fun search(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)
    /**
     * Throws a cast error if the player's source is not a queue.
     */
    private fun queue() = Hub.state.value.source as Source.Queue
    private fun navigator() = compose.setContent { DravitixTheme { NavigatorScreen() } }

    @Test fun browseSortGenreTempoAndSearch() {
        val all = runBlocking { Library.catalog(force = true) }
        navigator()
        shows("После дождя")
        shows("Медленный (", sub = true)                          // 12 tracks with a tempo: the row shows (from 8)
        click("Топ")
        click("Слушать всё")
        // «Топ» sorts by votes, highest first, with ties broken by the higher id. «Слушать всё»
        // must queue exactly that order.
        assertEquals(all.sortedWith(compareBy({ -it.votes }, { -it.id })).map { it.id }, queue().tracks.map { it.id })
        click("Рок")
        gone("Медленный (", sub = true)                           // 3 tracks: no tempo row
        click("Электроника")
        shows("Бас в груди", sub = true); assertEquals(0, n("Эмбиент (2)"))  // 2 ambient tracks: under the 3 a subgenre chip needs
        click("Все жанры")
        search("л"); assertEquals(0, n("АЛЬБОМЫ"))              // hits start from 2 letters
        // Two letters bring up the album section, with the album's track count shown as «· 2 тр.».
        search("ле"); shows("АЛЬБОМЫ"); shows("Лето"); shows(" · 2 тр.", sub = true)
        search("808"); shows("Бетон", sub = true); gone("После дождя")   // the style is searched too
        search("zzqx"); shows("Совпадений нет. Попробуйте другой запрос.")
        click("Очистить поиск")
        shows("После дождя")
    }

    @Test fun findByTempoMatchesHalfAndDouble() {
        // The factor is what the song's tempo is multiplied by to meet the target. For example, 62
        // × 2 = 124 lies close to 120, and 118 × 0.5 = 59 lies close to 60.
        assertEquals(2.0, bpmFactor(62.0, 120), 0.0)
        assertEquals(0.5, bpmFactor(118.0, 60), 0.0)
        assertEquals(0.0, bpmFactor(128.0, 120), 0.0)             // 6.7 % off: no match
        // Null for the first three arguments and 60 as the tempo, which the header then echoes as
        // «Темп около 60 BPM».
        compose.setContent { DravitixTheme { FindScreen(null, null, null, 60) } }
        shows("Темп около 60 BPM", sub = true); shows("4 песни", sub = true)
        // A 118 BPM song matches by halving, shown as «вдвое ≈ 59».
        shows("118 BPM · вдвое ≈ 59", sub = true)
        compose.onAllNodesWithContentDescription("Слушать")[0].performClick()
        assertEquals(listOf(108, 105, 104, 101), queue().tracks.map { it.id })   // the same tempo first
    }

    @Test fun similarSongsWithTheirReasons() {
        // Opens the similar list for song 107. The title passed in becomes the header and, below,
        // the queue name.
        compose.setContent { DravitixTheme { SimilarScreen(107, "Туман над полем") } }
        shows("Похожие: Туман над полем")
        shows("Северный свет"); shows("совпали: жанр, поджанр, стиль «ambient»", sub = true)
        click("▶ Слушать подборку")
        // «▶ Слушать подборку» starts the first similar song, 108, in a queue named after the
        // header.
        assertEquals(108, Hub.state.value.track?.id)
        assertEquals("Похожие: Туман над полем", queue().name)
    }

    @Test fun likeAndUnlikeFromACard() {
        // The vote count is read straight from the site API, so the heart's effect is checked on
        // the server as well as on the card.
        val before = runBlocking { Api.call("/api/tracks/103").getInt("votes") }
        navigator()
        search("Ракушки"); shows("Дрим-поп")
        val heart = { compose.onAllNodesWithContentDescription("Мне нравится")[0] }
        heart().performClick()
        // Library.liked gains the id once the like completes. The card then shows the new total.
        until { 103 in Library.liked.value }
        assertEquals(before + 1, runBlocking { Api.call("/api/tracks/103").getInt("votes") })
        shows("${before + 1}")
        heart().performClick()
        until { 103 !in Library.liked.value }
        assertEquals(before, runBlocking { Api.call("/api/tracks/103").getInt("votes") })
        runBlocking { Session.logout() }                          // signed out, the heart leads to the account tab
        heart().performClick()
        until { currentTab.value == 4 }
        // The signed-out tap must leave the site's count at its starting value.
        assertEquals(before, runBlocking { Api.call("/api/tracks/103").getInt("votes") })
    }

    /**
     * A shorter screen so the list has to scroll, which the locate step at the end relies on.
     */
    @Config(qualifiers = "w400dp-h700dp")
    @Test fun shakeOrShuffleThenLocateTheSong() {
        val all = runBlocking { Library.catalog(force = true) }
        // Registers a shadow accelerometer with the SensorManager so the screen's shake listener
        // has a sensor to receive events from.
        val sm = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(SensorManager::class.java))
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sm::addSensor)
        // Ids of all rock songs. With the «Рок» filter on, both the shake and the «Наугад» button
        // must queue exactly this set.
        val rock = all.filter { it.genre == "Рок" }.map { it.id }.toSet()
        navigator()
        shows("После дождя"); click("Рок"); gone("Бас в груди", sub = true)
        Thread.sleep(1100); ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)   // shakes count 1 s after the screen shows
        // Three strong readings of 30 m/s² along x. The toast awaited next shows that they count
        // as a shake.
        repeat(3) { sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, floatArrayOf(30f, 0f, 0f)).build()) }
        until { ShadowToast.getTextOfLatestToast() == "🎲 Встряхнули — играет наугад" }
        assertEquals("Наугад", queue().name); assertEquals(rock, queue().tracks.map { it.id }.toSet())
        // Playback stops so the queue checked next comes from the «Наугад» button alone.
        Hub.stop()
        click("Наугад")
        assertEquals("Наугад", queue().name); assertEquals(rock, queue().tracks.map { it.id }.toSet())
        click("Все жанры")
        // «Не слушал» adds its note above the cards: the scroll still lands on the song's row
        click("Не слушал (", sub = true)
        shows("Песни, которые вы ещё не слушали")
        // Asks the list to bring song 103 into view. Locate.want returning to null is taken as the
        // sign the request was handled.
        Locate.go(103)
        until { Locate.want.value == null }
        compose.waitForIdle()
        // At least one «Ракушки» node must have its top at or below the root's top edge, that is,
        // be on screen after the scroll.
        assertTrue(compose.onAllNodesWithText("Ракушки").fetchSemanticsNodes().any { it.boundsInRoot.top >= 0f })
        gone("Бетон", sub = true)                               // the row above is scrolled away
    }

    /**
     * Opens the action sheet of the first card and waits for its «Поделиться» item.
     */
    private fun sheet() { compose.onAllNodesWithContentDescription("Действия с песней")[0].performClick(); shows("Поделиться") }
    /**
     * Shows the navigator together with the sheet host, then narrows the list by the query, so the
     * first card's sheet belongs to the searched song.
     */
    private fun navigatorWithSheet(q: String) {
        compose.setContent { DravitixTheme { NavigatorScreen(); TrackSheetHost() } }
        shows("После дождя"); search(q); gone("После дождя")
    }

    @Test fun trackSheetSharesShowsQrOpensTheSiteAndReports() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        navigatorWithSheet("Ракушки")
        sheet(); click("Поделиться")
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent. Its text must be the
        // title, a dash, then a new line with the /t/103 link.
        val send = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("Ракушки — .+\\nhttps://.+/t/103")))
        sheet(); click("Открыть в браузере")
        // «Открыть в браузере» must start an ACTION_VIEW whose data ends with the song's /t/103
        // path.
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.dataString!!.endsWith("/t/103")) }
        sheet(); click("QR-код песни")
        assertEquals("/t/103" to "Ракушки", Qr.open.value)
        sheet(); click(Strings.report); shows("Пожаловаться на «Ракушки»")
        // The report field is found by its placeholder text too, because hasSetTextAction alone
        // would also match the search field.
        compose.onNode(hasSetTextAction() and hasText("Что не так с песней?")).performTextInput("Чужой текст")
        click("Отправить")
        until { ShadowToast.getTextOfLatestToast() == "Жалоба отправлена" }
        gone("Пожаловаться на «Ракушки»")
    }

    @Test fun playlistFromTheSheetPlayedThenEmptied() {
        navigatorWithSheet("Ракушки")
        // The playlist dialog is told apart from the menu item by the title without an ellipsis.
        sheet(); click("В плейлист…"); shows("В плейлист")
        compose.onNode(hasSetTextAction() and hasText("Новый плейлист")).performTextInput("Дорога")
        click("Создать")
        // After «Создать», a playlist named «Дорога» holding only song 103 must appear in
        // Library.playlists.
        until { Library.playlists.value.any { it.name == "Дорога" && it.trackIds == listOf(103) } }
        // Clearing the search shows the full list again, where the playlist's chip filters it down
        // to that one song.
        search(""); click("Дорога"); shows("Ракушки"); gone("После дождя")
        click("Слушать всё")
        assertEquals(listOf(103), queue().tracks.map { it.id })
        sheet(); click("Убрать из плейлиста")
        // Removing the only song leaves the playlist empty, and the filtered list then shows the
        // no-match text.
        until { Library.playlists.value.single().trackIds.isEmpty() }
        shows("Совпадений нет.")
    }

    @Test fun aSecondTapClearsTheTempoAndAnAuthorHitNarrowsToTheAuthor() {
        // Song 112 supplies the handle and author name used by the author hit below.
        val grom = runBlocking { Library.catalog(force = true) }.first { it.id == 112 }
        navigator()
        shows("После дождя")
        // «Медленный (4)» toggles: the first tap filters «После дождя» out, and a second tap
        // brings it back.
        click("Медленный (4)"); gone("После дождя")
        click("Медленный (4)"); shows("После дождя")
        search("гро"); shows("АВТОРЫ")
        // Tapping the handle under «АВТОРЫ» narrows the list to that author, as the header shows.
        click(grom.handle); shows("Автор: ${grom.author}")
        search("")
        // With the query cleared the author filter stays, so «Бас в груди» remains hidden.
        shows("После дождя"); gone("Бас в груди", sub = true)
    }
}
