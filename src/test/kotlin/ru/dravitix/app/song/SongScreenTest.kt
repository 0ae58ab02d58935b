// Waits here, uncompiled, until SongScreen compiles (fmtTime in FullPlayer.kt, TrackRow in Screens.kt):
// then it moves to src/test/kotlin/ru/dravitix/app/song/. It passed against stubs/site with those two stood in.
package ru.dravitix.app.song

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import ru.dravitix.app.net.Track
import org.robolectric.Shadows.shadowOf
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Rate
import ru.dravitix.app.ui.RateHost
import ru.dravitix.app.ui.currentTab
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.dravitix.app.ui.QrHost
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.SongScreen

/** The song page as Nav.song opens it, against stubs/site. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h3000dp-mdpi")
class SongScreenTest {
    // a standard test dispatcher runs the screen's coroutines on the test thread, as the main thread would
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test so both the api helper and the screen reach SiteServer.
     */
    @Before fun server() { SiteServer.ensure(); Api.init(ctx) }

    private fun signIn(e: String = "song-${System.nanoTime()}@ex.example") = runBlocking {
        // Returns the signed-in user; a nanoTime address gives each call a fresh, unseeded
        // account.
        Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)); Session.me.value!!
    }
    private fun api(path: String, method: String = "GET", body: JSONObject? = null) =
        runBlocking { Api.call(path, method, body?.let { Api.json(it) }) }
    /**
     * Replaces the whole content with the page alone; tests needing the QR or rating hosts set
     * their own content.
     */
    private fun open(id: Int) = compose.setContent { DravitixTheme { SongScreen(id) } }
    private fun wait(text: String): SemanticsNodeInteraction {
        // substring = true also matches longer labels that merely contain the text, such as
        // counters; the first match is returned.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = true)[0]
    }
    /** Waits for a toast; idling lets the screen recompose and run its effects meanwhile. */
    private fun toast(text: String) = compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
    /**
     * Reads comments from the server, not the screen, to check what was actually stored.
     */
    private fun comments(id: Int) = api("/api/tracks/$id/comments").getJSONArray("comments")

    @Test fun songPageShowsTheSong() {
        signIn()
        // Two comments are posted before opening, so the header must count 2.
        api("/api/tracks/101/comments", "POST", JSONObject().put("body", "Качает!"))
        api("/api/tracks/101/comments", "POST", JSONObject().put("body", "Бас отличный"))
        // Title, author, genres and lyrics come from the same endpoint the screen reads, so no
        // values are hard-coded.
        val t = api("/api/tracks/101")
        val similar = api("/api/tracks/101/similar?limit=8").getJSONArray("items").getJSONObject(0).getString("title")
        open(101)
        wait("Комментарии · 2")
        compose.onAllNodesWithText(t.getString("title"))[0].assertExists()
        compose.onAllNodesWithText(t.getString("author_name"))[0].assertExists()
        compose.onNodeWithText(t.getString("genre")).assertExists()
        compose.onNodeWithText(t.getString("subgenre")).assertExists()
        compose.onNodeWithText("Текст песни").assertExists()
        // The first lyrics line is expected hidden and the second shown.
        val lines = t.getString("lyrics").lines()
        compose.onNodeWithText(lines[1], substring = true).assertExists()
        assertEquals(0, compose.onAllNodesWithText(lines[0], substring = true).fetchSemanticsNodes().size)  // [Verse]
        compose.onNodeWithText("Похожие").assertExists()
        compose.onAllNodesWithText(similar)[0].assertExists()
        compose.onNodeWithText("Бас отличный").assertExists()
    }

    @Test fun commentsPostEditReactReportDelete() {
        signIn()
        // One account posts, then a second signs in, so the screen shows the comment as someone
        // else's.
        api("/api/tracks/105/comments", "POST", JSONObject().put("body", "Чужой комментарий"))
        signIn()
        open(105)
        wait("Чужой комментарий")
        // another's comment: react and report, no edit or delete
        compose.onNodeWithText("👍 0").performClick()
        // The like count goes from 0 to 1 once the reaction is stored.
        wait("👍 1")
        compose.onNodeWithText("пожаловаться").performClick()
        toast("Жалоба отправлена")
        assertEquals(0, compose.onAllNodesWithText("изменить").fetchSemanticsNodes().size)
        // an empty comment is not sent
        val input = compose.onNode(hasSetTextAction())
        input.performTextInput("   ")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitForIdle()
        // The server still holds only the other account's comment.
        assertEquals(1, comments(105).length())
        input.performTextReplacement("Мой комментарий")
        compose.onNodeWithContentDescription("Отправить").performClick()
        wait("Комментарии · 2")
        compose.onNodeWithText("изменить").performClick()
        // Edit mode opens a field prefilled with the old text; matching both the action and the
        // text picks it over the comment box.
        compose.onNode(hasSetTextAction() and hasText("Мой комментарий")).performTextReplacement("Исправленный")
        compose.onNodeWithText("Сохранить").performClick()
        wait("изменён")
        // The new comment is first in the list, so index 0 is the edited one.
        assertEquals("Исправленный", comments(105).getJSONObject(0).getString("body"))
        compose.onNodeWithText("удалить").performClick()
        wait("Комментарии · 1")
        assertEquals(listOf("Чужой комментарий"), comments(105).let { a -> List(a.length()) { a.getJSONObject(it).getString("body") } })
    }

    /**
     * Native graphics mode makes the dialog's view draw real pixels for the decoder.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrCodeScansBackToTheSongLink() {
        signIn()
        // QrHost is composed beside the page so the QR dialog has a place to appear.
        compose.setContent { DravitixTheme { SongScreen(107); QrHost() } }
        wait("Туман над полем")
        compose.onAllNodes(hasClickAction())[1].performClick()  // ← back, then the QR button
        wait("app.example/t/107")
        val dialog = ShadowDialog.getLatestDialog()
        var text: String? = null
        // Redraws the dialog on each poll until ZXing reads a code, since the first draws may come
        // before layout; decode failures are swallowed by runCatching and count as not yet.
        compose.waitUntil(10_000) {
            val v = dialog.window!!.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource takes.
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            text = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text }.getOrNull()
            text != null
        }
        // The code carries the full https link, while the page shows it without the scheme.
        assertEquals("https://app.example/t/107", text)
    }

    @Test fun rateAfterListeningAndSeeTheAverage() {
        // Two other accounts hear and rate 106 first: (8+9+7)/3 = 8 and (6+7+8)/3 = 7, so the page
        // opens with two raters.
        for (m in listOf(intArrayOf(8, 9, 7), intArrayOf(6, 7, 8))) {
            signIn(); api("/api/tracks/106/heard", "POST")
            api("/api/tracks/106/rating", "POST", JSONObject().put("hook", m[0]).put("sound", m[1]).put("face", m[2]))
        }
        signIn()
        compose.setContent { DravitixTheme { SongScreen(106); RateHost() } }
        wait("Оценили 2 человека")
        // This fresh account has not posted heard, so the sheet shows the listen prompt instead of
        // sliders.
        compose.onNodeWithText("★ Оцени ТриВ песни").performClick()
        wait("Сначала послушайте песню")
        // Waiting for the prompt to vanish makes the next click open a fresh sheet rather than hit
        // the closing one.
        compose.onNodeWithContentDescription("Close sheet").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Сначала послушайте песню").fetchSemanticsNodes().isEmpty() }
        api("/api/tracks/106/heard", "POST")  // what the player reports after 30 s of the song
        compose.onNodeWithText("★ Оцени ТриВ песни").performClick()
        wait("СРЕДНЯЯ")
        val sheet = compose.onNode(isRoot() and hasAnyDescendant(hasText("СРЕДНЯЯ")))
        // The sheet is found as its own root holding СРЕДНЯЯ; its width locates the right end of
        // each slider.
        val w = sheet.fetchSemanticsNode().size.width.toFloat()
        // a tap at the right end of a slider gives 10, at the left end 1
        for ((hint, right) in listOf("цепляет" to true, "аранжировка" to true, "своя фишка" to false)) {
            val b = compose.onNodeWithText(hint, substring = true).fetchSemanticsNode().boundsInRoot
            // Taps just below each label: 2 px in from its left edge, or the mirrored point near
            // the right edge by subtracting the label's left offset from the width.
            sheet.performTouchInput { click(Offset(if (right) w - b.left - 2f else b.left + 2f, b.bottom + 16f)) }
        }
        // hook 10, sound 10, face 1 give (10 + 10 + 1) / 3 = 7.0.
        wait("7.0")
        compose.onNodeWithText("★ Отправить оценку").performClick()
        toast("Ваш ТриВ: 7.0 — Мощно")
        wait("из 10 · 3 оценки")
        // With the earlier 8 and 7 the average is (8 + 7 + 7) / 3 ≈ 7.33, shown as 7.3.
        compose.onNodeWithText("7.3").assertExists()
        // The server keeps the three raw scores, not their mean.
        assertEquals("{\"hook\":10,\"sound\":10,\"face\":1}", api("/api/tracks/106/rating").getJSONObject("mine").toString())
    }

    @Test fun ratingAsksGuestsToSignInAndRefusesTheAuthor() {
        runBlocking { Session.logout() }
        // The page id lives in state so the same composition can switch songs after signing in.
        val page = mutableStateOf(106)
        compose.setContent { DravitixTheme { SongScreen(page.value); RateHost() } }
        wait("★ Оцени ТриВ песни").performClick()
        toast("Войдите, чтобы оценить ТриВ песни")
        // A guest's tap also moves the app to tab 4.
        assertEquals(4, currentTab.value)
        // This seeded account is the author of song 101, so that page offers no rate button.
        signIn("lisa@mail.example")
        page.value = 101
        wait("Город медленно вздыхает")
        assertEquals(0, compose.onAllNodesWithText("★ Оцени ТриВ песни").fetchSemanticsNodes().size)
        // Calling Rate.open directly reaches the author check even though the page shows no
        // button.
        Rate.open(Track.from(api("/api/tracks/101")))  // ★ on a card of her own song
        toast("Свою песню оценивать нельзя")
    }

    @Test fun songMenuOpensTheSongInTheBrowser() {
        signIn()
        open(108)
        wait("Северный свет")
        compose.onAllNodes(hasClickAction())[3].performClick()  // ← back, QR, share, more
        compose.onNodeWithText("Пожаловаться").assertExists()  // not on one's own song
        compose.onNodeWithText("Открыть в браузере").performClick()
        // The browser intent is only recorded by the shadow application; nothing opens.
        val i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://tracks.example/t/108", i.action to i.dataString)
    }

    @Test fun donateToTheAuthor() {
        signIn("ilya@mail.example")  // grom, the author of 110–112
        // The author sets a donation link, and the click count is read before the fan's tap.
        api("/api/me/donate", "PUT", JSONObject().put("links", JSONArray().put("https://boosty.to/grom")))
        val clicks = api("/api/auth/me").getInt("donate_clicks")
        // A fresh account opens one of that author's songs and taps the link.
        signIn()
        open(111)
        wait("Отправить донат")
        compose.onNodeWithText("Boosty", substring = true).performClick()
        val i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://boosty.to/grom", i.action to i.dataString)
        compose.waitForIdle()
        // The count is read back as the author, since donate_clicks sits on that user's own
        // profile; polling lets the click report arrive after the intent.
        signIn("ilya@mail.example")
        compose.waitUntil(5_000) { api("/api/auth/me").getInt("donate_clicks") == clicks + 1 }
    }
}
