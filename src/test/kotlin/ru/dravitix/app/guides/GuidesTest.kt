package ru.dravitix.app.guides

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.LinkAnnotation
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.GuideScreen
import ru.dravitix.app.ui.GuidesScreen
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen
import ru.dravitix.app.ui.currentTab

/** The Гайды tab and a guide's page, as the shell shows them (the stack's Guide over the tab), against stubs/site. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp")
class GuidesTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    @Before fun setUp() { SiteServer.ensure(); Nav.clear(); currentTab.value = 9 }

    @Composable private fun Tab() {
        val stack by Nav.stack.collectAsState()
        when (val s = stack.lastOrNull()) { is Screen.Guide -> GuideScreen(s.slug, s.title); else -> GuidesScreen() }
    }
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listOpenOneAndFollowItsLinks() {
        compose.setContent { DravitixTheme { Tab() } }
        shows("Как слушать: радио, навигатор, Движ")
        compose.onNodeWithText("СЛУШАТЕЛЯМ").assertExists(); compose.onNodeWithText("АВТОРАМ").assertExists()
        compose.onNodeWithText("Как слушать: радио, навигатор, Движ").performClick()
        shows("С чего начать")
        compose.onNodeWithText("обновлено 12 декабря").assertExists()
        assertEquals(3, compose.onAllNodesWithText("•").fetchSemanticsNodes().size)
        // a button of the guide is a site link: another guide opens in the app
        compose.onNodeWithText("Загрузить песню").performClick()
        shows("Что понадобится")
        assertEquals(Screen.Guide("kak-zagruzit"), Nav.stack.value.last())
        compose.onNodeWithText("Как загрузить песню из Suno").assertExists()
        compose.onNodeWithText("1.").assertExists(); compose.onNodeWithText("2.").assertExists()
        // the table: the header row gives the labels, each row is a card
        assertEquals(2, compose.onAllNodesWithText("Качество: ").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Формат").fetchSemanticsNodes().size)
        compose.onNodeWithText("320 кбит/с").assertExists()
        // the call to upload a song leads to the Кабинет tab
        compose.onNodeWithText("Загрузить свою песню").performScrollTo().performClick()
        assertEquals(4, currentTab.value); assertEquals(emptyList<Screen>(), Nav.stack.value)
    }

    @Test fun linksInTextWebGuidesAndAMissingGuide() {
        Nav.open(Screen.Guide("kak-slushat", "Как слушать"))
        compose.setContent { DravitixTheme { Tab() } }
        shows("Всё слушается бесплатно")
        // a link inside the text: a site section switches the tab
        val text = compose.onNodeWithText("Всё слушается бесплатно", substring = true).fetchSemanticsNode()
            .config.getOrNull(SemanticsProperties.Text)!!.first()
        val link = text.getLinkAnnotations(0, text.length).single()
        assertEquals("радио", text.substring(link.start, link.end))
        (link.item as LinkAnnotation.Url).linkInteractionListener!!.onClick(link.item)
        assertEquals(0, currentTab.value); assertEquals(emptyList<Screen>(), Nav.stack.value)
        // the list: a guide that lives on the site opens in the browser
        shows("Песня на заказ")
        compose.onNodeWithText("откроется на сайте ↗").assertExists()
        compose.onNodeWithText("Песня на заказ").performScrollTo().performClick()
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action); assertEquals("https://dravitix.ru/guide/pesnya-na-zakaz", sent.dataString)
        assertEquals(emptyList<Screen>(), Nav.stack.value)
        // a guide the site does not have says so
        Nav.open(Screen.Guide("net-takogo"))
        shows("Гайд не найден")
    }
}
