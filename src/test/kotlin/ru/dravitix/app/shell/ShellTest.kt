/*
 * Launches MainActivity through ActivityScenario, optionally with a link as the intent data, and
 * checks where a user lands: onboarding or tabs, tab switching from the bar and its group menus,
 * back handling, sign-in links and site links. Each test starts from a refreshed Session, an empty
 * Nav stack and tab 0, so nothing carries over from the previous test. The helpers poll the
 * Compose tree: until idles and retries, see waits for a text, and tap clicks the last node
 * carrying it.
 */
package ru.dravitix.app.shell

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.ui.MainActivity
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen
import ru.dravitix.app.ui.currentTab

/** The app as it starts: MainActivity (DravitixApp's shell) with or without a link, against stubs/site. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class ShellTest {
    // effects run on the main thread, as in the app
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Kept so start can close a running activity before relaunching and down can close it after
     * the test; stays null if nothing was started.
     */
    private var run: ActivityScenario<MainActivity>? = null

    @Before fun setUp() { SiteServer.ensure(); runBlocking { Session.refresh() }; Nav.clear(); currentTab.value = 0 }
    @After fun down() { run?.close() }

    /**
     * A nanoTime address makes a fresh account on each call, and the code can only be read from
     * SiteServer after emailStart has asked for it.
     */
    private fun signIn(mail: String = "shell-${System.nanoTime()}@ex.example") =
        runBlocking { Session.emailStart(mail); Session.exchange(SiteServer.mailCode(mail)) }
    private fun start(link: String? = null) {
        run?.close()
        // A null link leaves the intent without data, which is the plain launch.
        run = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse)))
    }
    private fun until(cond: () -> Boolean) {
        // At most 120 polls with 80 ms sleeps, about 9.6 s of sleeping plus idle time, before the
        // test fails.
        repeat(120) { ui.waitForIdle(); if (cond()) return; Thread.sleep(80) }
        fail("не дождались")
    }
    private fun see(text: String) = until { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** The bar's or a menu's button (the last node with the text: the bar is drawn after the screen). */
    private fun tap(text: String) { see(text); ui.onAllNodesWithText(text).onLast().performClick() }

    @Test fun newUserSeesOnboardingStepsThenTabs() {
        start()
        see("Слушай как хочешь")
        // the card turns by itself every 20 s
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        see("Общайся")
        tap("Топы")
        until { ui.onAllNodesWithText("Общайся").fetchSemanticsNodes().isEmpty() }
        assertEquals(6, currentTab.value)
    }

    @Test fun signedInUserLandsOnTabsWithTheBell() {
        signIn()
        start()
        until { ui.onAllNodesWithContentDescription("Оповещения").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ui.onAllNodesWithText("Слушай как хочешь").fetchSemanticsNodes().isEmpty())
    }

    @Test fun barAndGroupMenusSwitchTabsAndBackClosesTheTopScreen() {
        signIn()
        start()
        see("Кабинет")
        // Tab numbers these loops expect: bar slots Топы 6, Кабинет 4, Чат 2; under Слушать Радио
        // 0, Навигатор 1, МУД 3, Батлы 7; under Движ Ивенты 8, Гайды 9.
        for ((slot, tab) in listOf("Топы" to 6, "Кабинет" to 4, "Чат" to 2)) { tap(slot); until { currentTab.value == tab } }
        for ((item, tab) in listOf("Радио" to 0, "Навигатор" to 1, "МУД" to 3, "Батлы" to 7)) { tap("Слушать"); tap(item); until { currentTab.value == tab } }
        for ((item, tab) in listOf("Ивенты" to 8, "Гайды" to 9)) { tap("Движ"); tap(item); until { currentTab.value == tab } }
        // the menu's «Движ» comes before the bar's
        tap("Движ"); ui.onAllNodesWithText("Движ").run { get(fetchSemanticsNodes().size - 2).performClick() }
        // Tab 5 is the group's own page, reached through the menu entry rather than the bar slot.
        until { currentTab.value == 5 }
        // Two screens are pushed, so a single back must pop only Authors and leave Feedback.
        Nav.open(Screen.Feedback); Nav.open(Screen.Authors); ui.waitForIdle()
        // Back goes through the activity's OnBackPressedDispatcher, the same path a system back
        // takes.
        run!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { Nav.stack.value == listOf(Screen.Feedback) }
    }

    @Test fun signInLinkSignsInOnTheCabinetTab() {
        val mail = "link-${System.nanoTime()}@ex.example"
        runBlocking { Session.emailStart(mail) }
        // The code rides in the link's query, so the sign-in happens on launch without the test
        // calling exchange.
        start("dravitix://auth?code=${SiteServer.mailCode(mail)}")
        until { Session.me.value?.email == mail && ShadowToast.getTextOfLatestToast() == "Вы вошли" }
        assertEquals(4, currentTab.value)
    }

    @Test fun usedAndExpiredLinksSayWhy() {
        start("dravitix://auth?st=used")
        until { ShadowToast.getTextOfLatestToast() == "По этой ссылке уже вошли" }
        assertEquals(4, currentTab.value)
        // Resetting to tab 0 makes the next assertion prove the expired link switched to tab 4
        // itself.
        currentTab.value = 0
        start("dravitix://auth?st=expired")
        until { ShadowToast.getTextOfLatestToast() == "Ссылка устарела — запросите новую" }
        assertEquals(4, currentTab.value)
    }

    @Test fun siteLinksOpenTheirScreensAndOthersTheBrowser() {
        // Paths t, a/@, b and e open song, author, battle and event screens; the www host is
        // accepted too, and the @ is not part of the author name.
        for ((link, screen) in listOf("https://dravitix.ru/t/101" to Screen.Song(101), "https://dravitix.ru/a/@lisa_sun" to Screen.Author("lisa_sun"),
            "https://dravitix.ru/b/1" to Screen.Battle(1), "https://www.dravitix.ru/e/1" to Screen.Event(1))) {
            // Clearing the stack first makes its last entry come from this link only.
            Nav.clear(); start(link)
            until { Nav.stack.value.lastOrNull() == screen }
        }
        start("https://dravitix.ru/nowhere/at/all")
        // Drains started activities up to the first VIEW intent, skipping any others the launch
        // recorded; first throws if none is found.
        val out = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://dravitix.ru/nowhere/at/all", out.dataString)
    }
}
