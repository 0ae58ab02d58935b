package ru.dravitix.app.guides

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.LinkAnnotation
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import ru.dravitix.app.ui.ChangesScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.OrderScreen
import ru.dravitix.app.ui.Screen
import ru.dravitix.app.ui.currentTab

/** Ordering a song from an author (as the author page opens it) and «Что сделано», against stubs/site. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp")
class OrderTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    @Before fun setUp() { SiteServer.ensure(); Nav.clear(); currentTab.value = 1 }

    private fun signIn(email: String) = runBlocking { Session.emailStart(email); Session.exchange(SiteServer.mailCode(email)); Session.refresh() }
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun about(text: String, now: String = "Кто он, чем занимается") = compose.onNode(hasSetTextAction() and hasText(now, substring = true)).performTextReplacement(text)
    private fun send() = compose.onNodeWithText("Отправить запрос").performClick()

    @Test fun orderASongFormToSent() {
        val mail = "order-${System.nanoTime()}@ex.example"; signIn(mail)
        compose.setContent { DravitixTheme { OrderScreen(2, "MarkBeat", 105) } }
        shows("АВТОРУ · MARKBEAT")
        about("Папе 60 лет, он рыбак и любит Высоцкого")
        send()
        shows("Запрос отправлен")
        shows("Письмо ушло автору MarkBeat. Ответ придёт вам на почту $mail.")
    }

    @Test fun aFailedOrderSaysSoAndTheFormStays() {
        signIn("mark@mail.example")
        compose.setContent { DravitixTheme { OrderScreen(2, "MarkBeat", null) } }
        shows("Отправить запрос")
        // too short: nothing is sent
        about("Песню"); send()
        assertEquals("Расскажите подробнее — автору не с чем работать", ShadowToast.getTextOfLatestToast())
        // the site refuses an order from oneself
        about("Песню о море и о городе, где я вырос", now = "Песню"); send()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Заказать песню у себя нельзя" }
        shows("Отправить запрос")
        assertEquals(0, compose.onAllNodesWithText("Запрос отправлен").fetchSemanticsNodes().size)
        // signed out, the button leads to the account tab
        runBlocking { Session.logout() }
        shows("Войдите, чтобы отправить")
        compose.onNodeWithText("Войдите, чтобы отправить").performClick()
        assertEquals(4, currentTab.value)
    }

    @Test fun changesListByDaysWithLinks() {
        signIn("ilya@mail.example")
        val text = "Как загрузить песню из Suno — в гайде."
        runBlocking { Api.call("/api/news", "POST", Api.json(JSONObject().put("t", "Гайды для авторов").put("text", text)
            .put("who", "authors").put("links", JSONArray().put(JSONArray().put(text.indexOf("в гайде")).put(text.length - 1)
                .put("https://dravitix.ru/guide/kak-zagruzit"))))) }
        compose.setContent { DravitixTheme { ChangesScreen() } }
        shows("Гайды для авторов")
        compose.onNodeWithText("АВТОРАМ").assertExists()
        compose.onNodeWithText("Сводка недели: что вы слушали и что нового на портале").assertExists()
        // each day gets its header, the news of the others say «ВСЕМ»
        val today = LocalDate.now(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))
        compose.onNodeWithText(today).assertExists()
        compose.onAllNodesWithText("ВСЕМ").onFirst().assertExists()
        // the news' link opens the guide in the app
        val t = compose.onNodeWithText(text).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.first()
        val link = t.getLinkAnnotations(0, t.length).single()
        assertEquals("в гайде", t.substring(link.start, link.end))
        (link.item as LinkAnnotation.Url).linkInteractionListener!!.onClick(link.item)
        assertEquals(Screen.Guide("kak-zagruzit"), Nav.stack.value.last())
        // the card on top: ordering a song starts from the authors
        compose.onNodeWithText("Выбрать автора").performClick()
        assertEquals(Screen.Authors, Nav.stack.value.last())
    }
}
