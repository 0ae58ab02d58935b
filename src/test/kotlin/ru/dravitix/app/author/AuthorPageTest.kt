/*
 * Checks another author's public page as a listener sees it: the song list and description, the
 * donate link, the order button and the chat shortcut. The author gets two songs and a donate link
 * under its own account. A fresh fan then signs in before the screen is shown, so the page is
 * viewed from outside.
 */
package ru.dravitix.app.author

import android.app.Application
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.ui.AuthorScreen
import ru.dravitix.app.ui.ChatDraft
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen
import ru.dravitix.app.ui.currentTab

/** Another author's page (Screen.Author), against stubs/site. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h3000dp")
class AuthorPageTest {
    @get:Rule val compose = screenRule()

    @Before fun setUp() { SiteServer.ensure(); Api.init(Cab.ctx); Author.reset(); Nav.clear() }

    @Test fun anotherAuthorsPageChatOrderDonate() {
        val (h, uid) = runBlocking {
            val h = Cab.newAuthor()
            val ids = (1..2).map { Author.publish(Cab.song(h, "Трек $it"), "", "Первый", false).t.id }
            Api.call("/api/me/donate", "PUT", Api.json(JSONObject().put("links", JSONArray().put("https://boosty.to/$h"))))
            // uid is read while still signed in as the author, so the order screen can be matched
            // against it later.
            h to Api.uid()
        }
        runBlocking { Cab.signIn("fan${System.nanoTime()}@ex.example") }
        compose.show { AuthorScreen(h) }
        compose.see("Трек 2"); compose.see("Трек 1"); compose.see("Первый")
        compose.tap("Boosty")
        // Tapping the donate button starts an activity for the link, which the Robolectric shadow
        // records.
        assertEquals("https://boosty.to/$h", shadowOf(Cab.ctx as Application).nextStartedActivity.dataString)
        compose.tap("🎁 Заказать песню")
        assertEquals(uid, (Nav.stack.value.last() as Screen.Order).uid)
        compose.tap("💬 Написать в чат", sub = true)
        // The chat button fills ChatDraft with text starting with the mention and switches
        // currentTab to 2; both are compared as one pair.
        assertEquals("@Автор " to 2, ChatDraft.text.value!!.substringBefore(' ') + " " to currentTab.value)
    }
}
