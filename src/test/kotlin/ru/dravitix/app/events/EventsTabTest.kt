/*
 * Launches MainActivity on the events tab with a signed-in account and checks the stage headings,
 * the event titles and that tapping a row opens the event page. see polls the empty compose rule,
 * which attaches to the launched activity, until the text appears. The scenario is kept so
 * teardown can close it.
 */
package ru.dravitix.app.events

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.ui.MainActivity
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen
import ru.dravitix.app.ui.currentTab

/** The «Ивенты» tab as the app opens it: events by stage, a row opens the event's page. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class EventsTabTest {
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)
    private var run: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        SiteServer.ensure(); Nav.clear()
        val mail = "ev-${System.nanoTime()}@ex.example"
        // Signs in before launch, so the activity starts with a session.
        runBlocking { Session.emailStart(mail); Session.exchange(SiteServer.mailCode(mail)) }
    }
    @After fun down() { run?.close() }

    private fun see(text: String) {
        // Tries up to 150 times with 80 ms sleeps, about 12 s plus idle time, then fails naming
        // the missing text.
        repeat(150) { ui.waitForIdle(); if (ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return; Thread.sleep(80) }
        fail("не дождались: $text")
    }

    @Test fun listByStageOpensAnEvent() {
        // Set before launch so the activity opens on tab 8, which the test expects to be the
        // events tab.
        currentTab.value = 8
        run = ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext<Application>(), MainActivity::class.java))
        see("ИДУТ СЕЙЧАС"); see("СКОРО"); see("ПРОШЕДШИЕ"); see("Весенний рассвет"); see("Зимняя сказка")
        // The title can appear more than once, so the first match is tapped.
        ui.onAllNodesWithText("Песня о лете").onFirst().performClick()
        see("Песни о лете — одна от автора."); see("Бас в груди")
        // The tap pushes the page for event 1 onto the navigation stack.
        assertEquals(Screen.Event(1), Nav.stack.value.last())
    }
}
