/*
 * Checks how the «Что сделано» screen renders a news item. An account allowed to post news creates
 * the item through the API. ChangesScreen is then rendered and checked for the headline, the
 * audience label, today's date and the text's single link. Tapping that link is expected to push
 * the matching Screen.Guide onto the shared Nav stack, which setUp clears so the last entry can be
 * compared directly.
 */
package ru.dravitix.app.guides

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.LinkAnnotation
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.ChangesScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen

/** «Что сделано»: a news' text, its audience and its links, against stubs/site. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp")
class ChangesTest {
    /**
     * Effects run on Dispatchers.Main, which Robolectric backs with the main looper.
     */
    @get:Rule val compose = createComposeRule(Dispatchers.Main)

    @Before fun setUp() { SiteServer.ensure(); Nav.clear() }

    /**
     * Substring match, up to 10 s.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aNewsForAuthorsWithALinkIntoTheApp() {
        // The news is posted under ilya's account, which this server accepts as a news author.
        runBlocking { Session.emailStart("ilya@mail.example"); Session.exchange(SiteServer.mailCode("ilya@mail.example")); Session.refresh() }
        val text = "Как загрузить песню из Suno — в гайде."
        // Each link is [start, end, url] over the text, with end exclusive. Here the text is 38
        // characters, "в гайде" starts at 30, and end is length−1 = 37, so the span is "в гайде"
        // without the final period.
        runBlocking { Api.call("/api/news", "POST", Api.json(JSONObject().put("t", "Гайды для авторов").put("text", text)
            .put("who", "authors").put("links", JSONArray().put(JSONArray().put(text.indexOf("в гайде")).put(text.length - 1)
                .put("https://dravitix.ru/guide/kak-zagruzit"))))) }
        compose.setContent { DravitixTheme { ChangesScreen() } }
        shows("Гайды для авторов")
        compose.onNodeWithText("АВТОРАМ").assertExists()
        // The expected date is today in Moscow time, formatted as day and Russian month name, so
        // the test passes whatever the host's zone is.
        compose.onNodeWithText(LocalDate.now(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))).assertExists()
        // the news' link opens the guide in the app
        val t = compose.onNodeWithText(text).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.first()
        // single() fails if the text carries no link or more than one.
        val link = t.getLinkAnnotations(0, t.length).single()
        assertEquals("в гайде", t.substring(link.start, link.end))
        (link.item as LinkAnnotation.Url).linkInteractionListener!!.onClick(link.item)
        assertEquals(Screen.Guide("kak-zagruzit"), Nav.stack.value.last())
    }
}
