/*
 * Runs the riddle screens against SiteServer, switching accounts by mail sign-in and setting up
 * riddles, answers and listens straight through Api.call. The composed content is whatever screen
 * is on top of Nav.stack. Session is shared, so whoever signed in last is the user both the screen
 * and the API calls act as, and the order of sign-ins in each test matters. Each until poll idles
 * the main looper so the screen's coroutines can move forward.
 */
package ru.dravitix.app.riddles

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import ru.dravitix.app.ui.BellScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.RiddleNewScreen
import ru.dravitix.app.ui.RiddleScreen
import ru.dravitix.app.ui.Screen

/** Riddles «Угадай» against stubs/site: ask about an own song, answer, mark, reply, hide, finish, delete. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class RiddlesTest {
    /**
     * Screen coroutines resume on Dispatchers.Main, which is the main looper that until idles.
     */
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    /**
     * Each test starts with an empty navigation stack.
     */
    @Before fun setUp() { SiteServer.ensure(); Nav.clear() }
    /**
     * Stops any playback a test started, such as the ▶ tap in the hearing test, and flushes what
     * that posted.
     */
    @After fun stop() { Hub.stop(); ShadowLooper.idleMainLooper() }

    /**
     * The order matters: start sends the code, exchange trades the server's code for a session,
     * and refresh loads the user.
     */
    private fun signIn(e: String) = runBlocking { Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)); Session.refresh() }
    /**
     * nanoTime gives a new address on every call, so each fan starts with no history. As a side
     * effect the fan is left signed in.
     */
    private fun fan(tag: String) = "$tag-${System.nanoTime()}@ex.example".also { signIn(it) }
    /**
     * Marks the track as heard for the signed-in user. Without this, the site refuses answers.
     */
    private fun heard(tid: Int) = runBlocking { Api.call("/api/tracks/$tid/heard", "POST") }
    private fun call(path: String, method: String = "GET", b: JSONObject? = null) =
        runBlocking { Api.call(path, method, b?.let { Api.json(it) }) }
    /** A riddle by [author] about the song [tid] (by the site, not the form). */
    private fun riddle(author: String, tid: Int, answer: String): Int {
        // Leaves the author signed in, so callers that need another user must sign in after this.
        signIn(author)
        val b = JSONObject().put("trackId", tid).put("question", "О каком месте эта песня?").put("answer", answer).put("days", 2)
        return call("/api/riddles", "POST", b).getInt("id")
    }

    /** The screen on top of the stack, as the shell draws it. */
    private fun showStack() = compose.setContent {
        DravitixTheme {
            val stack by Nav.stack.collectAsState()
            when (val s = stack.lastOrNull()) {
                is Screen.Riddle -> RiddleScreen(s.id)
                Screen.RiddleNew -> RiddleNewScreen()
                Screen.Bell -> BellScreen()
                else -> {}
            }
        }
    }
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun shows(text: String) = until { count(text) > 0 }
    private fun click(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].performClick()
    private fun type(text: String, i: Int = 0) = compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)

    @Test fun answerMarkReplyHideFinishAndTheBell() {
        val id = riddle("olga@mail.example", 107, "Поле")
        // The fan signs in and hears track 107 before the screen opens, so the answer field is
        // shown.
        val first = fan("guess"); heard(107)
        Nav.open(Screen.Riddle(id)); showStack()
        shows("О каком месте эта песня?"); shows("Туман над полем")
        type("Ржаное поле"); click("Ответить")
        shows("Ржаное поле"); assertEquals("Ответ отправлен", ShadowToast.getTextOfLatestToast())
        // A second fan answers through the API, with a null thread to make it a top-level answer.
        // Signing back in as the author then shows both answers.
        fan("other"); heard(107); call("/api/riddles/$id/posts", "POST", JSONObject().put("body", "Лесная опушка").put("thread", JSONObject.NULL))
        signIn("olga@mail.example")
        shows("Лесная опушка"); shows("🔒 Ваш ответ: Поле")
        click("✅ угадал")                                   // the first answer
        shows("🏆 Первым угадал(а): ${first.substringBefore('@')}"); shows("🔓 Ответ автора: Поле")
        click("↩ Ответить в ветке"); type("Да, оно самое!"); click("Отправить")
        shows("Да, оно самое!")
        // Only the post with a non-null pid is the reply, which shows that the reply was stored
        // inside a thread.
        assertEquals(listOf("Да, оно самое!"), call("/api/riddles/$id").getJSONArray("posts").let { ps ->
            (0 until ps.length()).map { ps.getJSONObject(it) }.filter { !it.isNull("pid") }.map { it.getString("body") } })
        click("Скрыть", 1)                                  // the other answer
        until { count("Лесная опушка") == 0 }; assertEquals("Скрыто", ShadowToast.getTextOfLatestToast())
        click("Завершить сейчас"); click("Завершить")
        // After hiding, one answer is left. A finished riddle offers no thread replies.
        shows("ЗАВЕРШЕНА"); shows("Ответы · 1")
        assertEquals(0, count("↩ Ответить в ветке"))
        // the one who guessed hears of it in the bell, which opens the riddle
        signIn(first); Nav.open(Screen.Bell)
        shows("Вы первым угадали загадку!"); shows("Автор загадки ответил вам")
        click("Угадали! Автор отметил ваш ответ на загадку")
        until { Nav.stack.value.last() == Screen.Riddle(id) }
    }

    @Test fun askAboutAnOwnSongThenDelete() {
        signIn("mark@mail.example")
        Nav.open(Screen.RiddleNew); showStack()
        shows("1. Песня"); click("Бетон")
        type("Про какой город этот бит?", 0); type("Москва", 1); click("5")
        click("🧩 Загадать")
        until { Nav.stack.value.lastOrNull() is Screen.Riddle }
        // single() shows the form was replaced by the riddle, not stacked under it.
        val id = (Nav.stack.value.single() as Screen.Riddle).id
        // Choosing 5 days gives «4 ДН 23 Ч» remaining right after creation.
        shows("ИДЁТ · ОСТАЛОСЬ 4 ДН 23 Ч"); shows("Про какой город этот бит?"); shows("🔒 Ваш ответ: Москва")
        // «Бетон» was picked in the form, and on the site it is track 106.
        assertEquals(106, call("/api/riddles/$id").getJSONObject("song").getInt("id"))
        click("Удалить загадку"); click("Удалить")
        until { Nav.stack.value.isEmpty() }
        assertEquals("Загадка удалена", ShadowToast.getTextOfLatestToast())
        // Once deleted, the riddle is gone, and the API call fails with the site's message.
        assertTrue(runCatching { call("/api/riddles/$id") }.exceptionOrNull()!!.message == "Загадка не найдена")
    }

    @Test fun answersWaitForHearingAndAreCutAtTheLimit() {
        val id = riddle("ilya@mail.example", 111, "Гараж")
        fan("deaf")
        Nav.open(Screen.Riddle(id)); showStack()
        shows("Сначала послушайте песню хотя бы 30 секунд")
        compose.onNodeWithContentDescription("Слушать").performClick()   // ▶ plays the riddle's song
        until { Hub.state.value.track?.id == 111 }
        // Starting playback alone is not enough, because the site still refuses an answer until
        // the song has been heard.
        val refused = runCatching { call("/api/riddles/$id/posts", "POST", JSONObject().put("body", "Угадал?").put("thread", JSONObject.NULL)) }
        assertEquals("Сначала послушайте песню", refused.exceptionOrNull()?.message)
        fan("long"); heard(111)
        shows("Ваш ответ")
        // 350 characters are typed, but only 300 are shown and stored.
        type("я".repeat(350)); click("Ответить")
        shows("я".repeat(300))
        assertEquals(300, call("/api/riddles/$id").getJSONArray("posts").getJSONObject(0).getString("body").length)
        // Finishes the riddle so that a later riddle by the same author is not refused as a second
        // running one.
        signIn("ilya@mail.example"); call("/api/riddles/$id/finish", "POST", JSONObject())
    }

    @Test fun theFormTurnsAwayListenersAndASecondRiddle() {
        val id = riddle("ilya@mail.example", 110, "Гром")
        Nav.open(Screen.RiddleNew); showStack()
        // The form refuses a second running riddle, and its link opens the existing one.
        shows("У вас уже идёт загадка"); click("У вас уже идёт загадка — одновременно можно одну. Открыть её →")
        until { Nav.stack.value.last() == Screen.Riddle(id) }
        call("/api/riddles/$id/finish", "POST", JSONObject())
        // A fresh listener without a confirmed Suno profile is turned away from the form.
        fan("listener"); Nav.clear(); Nav.open(Screen.RiddleNew)
        shows("Загадывают авторы с подтверждённым профилем Suno")
    }
}
