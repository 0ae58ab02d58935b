/*
 * Checks the portal pages as the app shell draws them: showStack composes whichever screen is on
 * top of Nav.stack, so a tap that opens a screen changes the page. Each test starts with an empty
 * stack and a newly signed-in account. The helpers idle the main looper while waiting, then find,
 * scroll to and tap nodes by text, or fill editable fields by their order on screen.
 */
package ru.dravitix.app.community

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import ru.dravitix.app.ui.AuthorsScreen
import ru.dravitix.app.ui.BellScreen
import ru.dravitix.app.ui.ChangesScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.FeedbackScreen
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.OrderScreen
import ru.dravitix.app.ui.Screen

/** The portal's own pages against stubs/site: authors, «Что сделано», suggestions and song orders. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h8000dp")
class PortalTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    /**
     * Clears the navigation stack and signs in a fresh account before each test.
     */
    @Before fun setUp() { SiteServer.ensure(); Nav.clear(); signIn() }
    private fun signIn() = runBlocking {
        val e = "pt-${System.nanoTime()}@ex.example"; Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)); Session.refresh()
    }

    /** The screen on top of the stack, as the shell draws it. */
    private fun showStack() = compose.setContent {
        DravitixTheme {
            val stack by Nav.stack.collectAsState()
            when (val s = stack.lastOrNull()) {
                is Screen.Changes -> ChangesScreen(s.focus)
                Screen.Feedback -> FeedbackScreen()
                is Screen.Order -> OrderScreen(s.uid, s.name, s.trackId)
                else -> AuthorsScreen()
            }
        }
    }
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    private fun shows(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text, then scrolls it into view before tapping.
     */
    private fun tap(text: String) { shows(text); compose.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * Replaces the text of the i-th editable field, counted in the order the fields appear.
     */
    private fun type(i: Int, v: String) = compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
    /**
     * The top edge of the first node with this text, used to compare vertical order.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    @Test fun authorsDirectorySorts() {
        showStack()
        // two authors the two sorts put in opposite orders, as the site sorts them (other tests add authors and plays)
        fun names(sort: String) = runBlocking { Api.call("/api/authors-all?sort=$sort") }.getJSONArray("authors")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        val byPlays = names("plays"); val byNew = names("new")
        // Takes every pair in plays order and keeps the first pair that the "new" sort reverses.
        // For example, with plays [X, Y, Z] and new [Z, X, Y], the pair (X, Y) is not reversed but
        // (X, Z) is, giving played = X and newer = Z.
        val (played, newer) = byPlays.flatMapIndexed { i, a -> byPlays.drop(i + 1).map { a to it } }
            .first { (a, b) -> byNew.indexOf(b) < byNew.indexOf(a) }
        shows(newer)
        // The directory opens sorted by plays.
        assertTrue(top(played) < top(newer))
        tap("Новые")
        // runCatching keeps the wait going while a node is briefly missing during recomposition.
        until { runCatching { top(newer) < top(played) }.getOrDefault(false) }
    }

    @Test fun changesLeadToFeedbackUnder5CharsRefused() {
        Nav.open(Screen.Changes())
        showStack()
        shows("Сводка недели"); shows("Аудитория портала")
        tap("\uD83D\uDCA1 Предложить улучшение")
        shows("Предложения и пожелания по порталу")
        // Trimmed, "ок" is 2 characters, under the 5-character minimum, so a toast refuses it.
        type(0, "  ок  ")
        tap("Отправить")
        until { ShadowToast.getTextOfLatestToast() == "Напишите чуть подробнее" }
        type(0, "Добавьте тёмную тему плеера")
        tap("Отправить")
        shows("Спасибо, записал")
    }

    @Test fun orderASongAFailedRequestSaysSo() {
        Nav.open(Screen.Changes())
        showStack()
        tap("🎁 Песня на заказ")
        shows("АВТОРУ · DRAVITIX")
        // The request text goes into the fifth editable field of the form.
        type(4, "Песня к юбилею отца, тёплая и смешная, про рыбалку")
        // the site has ended this session: the request fails and the form stays
        runBlocking { Api.call("/api/auth/logout", "POST") }
        tap("Отправить запрос")
        until { ShadowToast.getTextOfLatestToast() == "Нужно войти" }
        // The failed request leaves the form in place.
        assertEquals(0, compose.onAllNodesWithText("Запрос отправлен").fetchSemanticsNodes().size)
        // After a new sign-in, the same form sends.
        signIn()
        tap("Отправить запрос")
        shows("Запрос отправлен")
    }

    @Test fun theBellOpensChangesAndFeedback() {
        // The bell shows while the stack is empty, and any screen that is opened draws
        // FeedbackScreen.
        compose.setContent { DravitixTheme { val stack by Nav.stack.collectAsState(); if (stack.isEmpty()) BellScreen() else FeedbackScreen() } }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Всё — на странице «Что сделано» →"))
        compose.onNodeWithText("Всё — на странице «Что сделано» →").performClick()
        // The link opens Changes, and clearing the stack brings the bell back for the next tap.
        assertEquals(Screen.Changes(), Nav.stack.value.last()); Nav.clear()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("💡 Предложить улучшение портала →"))
        compose.onNodeWithText("💡 Предложить улучшение портала →").performClick()
        shows("Предложения и пожелания по порталу")
    }
}
