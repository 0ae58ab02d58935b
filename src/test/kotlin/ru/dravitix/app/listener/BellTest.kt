/*
 * Exercises the bell: the badge counters in Bell.state and BellScreen's sections. Several accounts
 * take turns through signIn, which always ends in Session.refresh, so Bell.state reflects the
 * account last signed in. Actions made under one account (news, chat mentions, likes, playlist
 * adds, a closed poll) are then read under another. The screen is checked for what it lists, where
 * its items navigate (Nav stack, currentTab, Chat.jump), and that hiding and the news toggle
 * survive a fresh refresh from the server. setUp clears Nav and initialises Api and Chat, which
 * these calls rely on.
 */
package ru.dravitix.app.listener

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.ui.Bell
import ru.dravitix.app.ui.BellButton
import ru.dravitix.app.ui.BellScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen
import ru.dravitix.app.ui.currentTab
import ru.dravitix.app.ui.loadWeek

/** The bell: its badge from /api/auth/me and its screen (fans' reactions, new songs, news) against stubs/site. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h4000dp")
class BellTest {
    /**
     * Default rule: the screens' coroutines run under the rule's own clock.
     */
    @get:Rule val compose = createComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { SiteServer.ensure(); Api.init(ctx); Chat.init(ctx); Nav.clear() }

    private fun signIn(email: String) = runBlocking { Session.emailStart(email); Session.exchange(SiteServer.mailCode(email)); Session.refresh() }
    /**
     * A unique address per call, so each test starts from an account with nothing read yet.
     */
    private fun fresh(tag: String) = "$tag-${System.nanoTime()}@ex.example"

    @Test fun badgeCountsWhatIsNew() {
        val u = fresh("bell"); signIn(u)
        val st = Bell.state.value
        // A new account starts with the week marked new and some unread news.
        assertTrue(st.weekNew && st.news > 0)
        // The total is news plus one for the new week, e.g. 4 news gives 5.
        assertEquals(st.news + 1, st.total)
        // news posted by an admin and a mention in the chat add up; the week once opened drops
        signIn("ilya@mail.example")
        runBlocking { Api.call("/api/news", "POST", Api.json(JSONObject().put("t", "Новая вкладка «Гайды»"))) }
        // The mention uses the local part of the address, the text before '@'.
        runBlocking { Chat.send("@${u.substringBefore('@')} загляни в гайды") }
        signIn(u)
        // One more news item than before and one mention.
        assertEquals(st.news + 1, Bell.state.value.news)
        assertEquals(1, Bell.state.value.mentions)
        compose.setContent { DravitixTheme { BellButton() } }
        // Badge = st.news + 1 (the news just posted) + 1 (mention) + 1 (week).
        compose.onNodeWithText("${st.news + 3}").assertExists()
        // loadWeek with a throwaway state opens the week, which drops the badge by one to st.news
        // + 2.
        runBlocking { loadWeek(androidx.compose.runtime.mutableStateOf<ru.dravitix.app.net.Week?>(null)) }
        compose.onNodeWithText("${st.news + 2}").assertExists()
        runBlocking { Session.refresh() }
        // After a refresh the server also reports the week as seen.
        assertFalse(Bell.state.value.weekNew)
    }

    @Test fun screenListsFansNewSongsAndNewsHidesAndOpens() {
        // a listener likes Лиса's song, adds another to a playlist and closes a poll she voted in
        val fan = fresh("fan"); signIn(fan)
        runBlocking {
            // Likes 101 and adds 102 to a new playlist: two fan events on Лиса's songs.
            Library.vote(101)
            Library.addTo(Library.createPlaylist("Для Лисы"), 102)
            // Chat.poll reloads the messages, so the poll just created can be found below.
            Chat.createPoll("Что слушаем в пятницу?", listOf("Рок", "Поп"), null, 0); Chat.poll()
        }
        // last {} throws if the poll is missing from the messages.
        val poll = Chat.state.value.messages.last { it.body == "Что слушаем в пятницу?" }
        // pollVote's 1 is presumably the option's position in the list; what matters here is that
        // Лиса votes, so closing the poll is news for her.
        signIn("lisa@mail.example"); runBlocking { Chat.poll(); Chat.pollVote(poll, 1) }
        signIn(fan); runBlocking { Chat.pollClose(poll) }
        signIn("lisa@mail.example")
        // The threshold is ≥ 3, not an exact count, because Лиса's account is shared with other
        // tests and may already hold fan events.
        assertTrue(Bell.state.value.fans >= 3)

        compose.setContent { DravitixTheme { BellScreen() } }
        val like = "Ура! Вашей песне «Солнце над заливом» поставили «Нравится»"
        compose.waitUntil(10_000) { compose.onAllNodesWithText(like).fetchSemanticsNodes().isNotEmpty() }
        // the fans, the new songs and the news come in separate requests
        for (t in listOf("Хорошая новость! Вашу песню «Ночной трамвай» добавили в плейлист",
                "Голосование «Что слушаем в пятницу?» завершено", "Новые песни", "Новости сайта"))
            // These sections load separately, so each one is waited for on its own.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        // Waits until no section shows its loading text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Загружаю…").fetchSemanticsNodes().isEmpty() }
        // Showing the fans list zeroes the fans counter.
        assertEquals(0, Bell.state.value.fans)
        // a like opens its song, a poll's end the chat at the poll
        compose.onAllNodesWithText(like).onFirst().performClick()
        assertEquals(Screen.Song(101), Nav.stack.value.last())
        compose.onNodeWithText("Голосование «Что слушаем в пятницу?» завершено").performClick()
        assertEquals(2, currentTab.value)
        // The poll's end switches to tab 2 and sets Chat.jump to the poll, so the chat can scroll
        // to it.
        assertEquals(poll.id, Chat.jump.value)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Плейлисты и «Мне нравится» можно сохранить в телефон"))
        // hiding: fans first, then the news; the marks stay on the account
        compose.onAllNodesWithText("Скрыть").onFirst().performClick()
        compose.onAllNodesWithText(like).assertCountEquals(0)
        compose.onAllNodesWithText("Скрыть").onFirst().performClick()
        compose.onAllNodesWithText("Плейлисты и «Мне нравится» можно сохранить в телефон").assertCountEquals(0)
        // news off: the badge stops counting them
        compose.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        assertTrue(Bell.state.value.newsOff)
        // Refreshes on each poll until the server's state shows newsOff and both hidden lists
        // non-empty, proving the marks are stored on the account.
        compose.waitUntil(5_000) { runBlocking { Session.refresh() }; Bell.state.value.run { newsOff && fansHidden.isNotEmpty() && newsHidden.isNotEmpty() } }
        val st = Bell.state.value
        // With news off, the total counts mentions, battles, fans and the new week only.
        assertEquals(st.mentions + st.battles + st.fans + (if (st.weekNew) 1 else 0), st.total)
    }

    @Test fun markAllReadClearsEveryCounterAndTheWeek() {
        val u = fresh("all"); signIn(u)
        signIn("ilya@mail.example"); runBlocking { Chat.send("@${u.substringBefore('@')} привет") }
        signIn(u)
        // The mention and the new week must both be pending before the screen is shown.
        assertTrue(Bell.state.value.run { mentions == 1 && weekNew })
        compose.setContent { DravitixTheme { BellScreen() } }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Отметить всё прочитанным"))
        compose.onNodeWithText("Отметить всё прочитанным").performClick()
        compose.waitUntil(5_000) { Bell.state.value.total == 0 }
        // The total drops locally at once; weekNew is confirmed only after a refresh from the
        // server.
        compose.waitUntil(5_000) { runBlocking { Session.refresh() }; !Bell.state.value.weekNew }
    }
}
