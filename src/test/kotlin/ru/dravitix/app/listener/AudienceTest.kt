/*
 * Checks an author's audience figures. A fresh listener produces play, heard and complete events
 * on three songs. The test compares /api/audience before and after, using only the last entry of
 * each series, so numbers left by earlier tests cancel out. It then renders AudienceScreen and
 * expects lines built with the screen's own wk, plural and n1 helpers from the fetched JSON. It
 * finally scrolls to lower sections that only exist once scrolled into view.
 */
package ru.dravitix.app.listener

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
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
import ru.dravitix.app.ui.AudienceScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.n1
import ru.dravitix.app.ui.plural
import ru.dravitix.app.ui.wk

/** Audience figures (Screen.Audience) as an author sees them, against stubs/site. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class AudienceTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A getter, so each use reads the current application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { SiteServer.ensure(); Api.init(ctx) }

    /**
     * Sends one POST per kind, in the order given. The ?src= query is added only when src is
     * non-empty, so the default sends no source.
     */
    private fun listen(id: Int, vararg kinds: String, src: String = "") = runBlocking {
        for (k in kinds) Api.call("/api/tracks/$id/$k" + if (src.isEmpty()) "" else "?src=$src", "POST")
    }

    /**
     * Last element of the named array; it throws if the array is empty.
     */
    private fun last(o: JSONObject, k: String) = o.getJSONArray(k).let { it.getJSONObject(it.length() - 1) }

    @Test fun weeksListenersHoursCompletionAndWhere() {
        // Taken before the new listener exists, so every assertion below is a difference from this
        // snapshot.
        val before = runBlocking { Api.call("/api/audience") }
        val e = "aud-${System.nanoTime()}@ex.example"
        // No refresh is done here; only raw Api calls follow, under the new session.
        runBlocking { Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)) }
        // a new listener: one song to its end (56 s), one heard (30 s), one to its end on air (36 s)
        listen(104, "play", "heard", "complete")
        listen(105, "play", "heard")
        listen(110, "play", "complete", src = "radio")
        val after = runBlocking { Api.call("/api/audience") }
        val (w0, w) = last(before, "weeks") to last(after, "weeks")
        assertEquals(w0.getInt("listeners") + 1, w.getInt("listeners"))
        assertEquals(w0.getInt("new") + 1, w.getInt("new"))
        // Time adds 56 + 30 + 36 = 122 s, or 122/3600 ≈ 0.0339 h. The tolerance 1e-9 only absorbs
        // floating-point error.
        assertEquals(w0.getDouble("hours") + 122 / 3600.0, w.getDouble("hours"), 1e-9)
        val c = last(after, "completion")
        // The test expects starts to grow by 2, not by the three plays sent.
        assertEquals(last(before, "completion").getInt("starts") + 2, c.getInt("starts"))

        compose.setContent { DravitixTheme { AudienceScreen() } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сколько людей слушает каждую неделю").fetchSemanticsNodes().isNotEmpty() }
        // n drives the plural form, e.g. 1 → "слушатель", 3 → "слушателя", 5 → "слушателей".
        val n = w.getInt("listeners")
        compose.onNodeWithText("Неделя ${wk(w.getString("week"))} · ${plural(n, "слушатель", "слушателя", "слушателей")}, " +
            "впервые ${w.getInt("new")} · ${n1(w.getDouble("hours"))} ч").assertExists()
        // The percentage is done*100/starts in doubles, e.g. 3 of 4 gives 75.0 before n1 formats
        // it.
        compose.onNodeWithText("Неделя ${wk(c.getString("week"))} · ${n1(c.getInt("done") * 100.0 / c.getInt("starts"))}% дослушали · " +
            "${c.getInt("starts")} включений").assertExists()
        // The sections below are not in the tree until scrolled to, so onNodeWithText would miss
        // them without this.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Где включают музыку"))
        compose.onNodeWithText("Эфир").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Песни, которые услышало больше всего людей"))
        compose.onNodeWithText("Бас в груди").assertExists()
    }
}
