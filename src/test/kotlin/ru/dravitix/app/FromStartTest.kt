package ru.dravitix.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Play
import ru.dravitix.app.player.Source
import ru.dravitix.app.ui.MainActivity
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Zoom
import ru.dravitix.app.ui.currentTab
import ru.dravitix.app.ui.karaoke

/** Jobs tapped through from MainActivity under the launcher's host settings (inherited with its own run, launch()). */
class FromStartTest : AppLauncher() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var run: ActivityScenario<MainActivity>? = null

    @Before fun setUp() { SiteServer.ensure(); Nav.clear(); currentTab.value = 0 }
    @After fun down() { run?.close(); Play.end() }

    private fun signIn(mail: String = "start-${System.nanoTime()}@ex.example") =
        runBlocking { Session.emailStart(mail); Session.exchange(SiteServer.mailCode(mail)) }
    private fun start(link: String? = null) {
        run = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse)))
        tap("Позже")   // the update the stand-in offers 4 s after the start
    }
    /** The clock and the frames keep pace with the site's wall clock (the broadcast's time) until [cond]. */
    private fun until(cond: () -> Boolean) = Play.until(20_000, sleepMs = 50) { ui.mainClock.advanceTimeBy(50); cond() }
    private fun see(text: String) = until { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** The bar's or a menu's button (the last node with the text: the bar is drawn after the screen). */
    private fun tap(text: String) { see(text); ui.onAllNodesWithText(text).onLast().run { runCatching { performScrollTo() }; performClick() } }

    @Test fun mudWaveGoesRoundWithoutAnAccelerometer() {
        signIn(); start()
        tap("Слушать"); tap("МУД")
        tap("🎲 Случайный МУД")
        until { Hub.state.value.playing }
        tap("🌊 МУД-волна")
        until { (Hub.state.value.source as? Source.Mood)?.wave == true }
        tap("По кругу")
        until { Hub.moodCycle.value }
    }

    @Test fun karaokeLineLeavesTheBroadcastLive() {
        signIn(); start()
        tap("Слушать"); tap("Радио")
        tap("▶ Слушать эфир")
        until { Hub.state.value.playing && Hub.state.value.source == Source.Radio }
        tap("🎤 Подпевать")
        // each look at the screen lets the host's frames run the song on (the radio then moves on), so a shown line of
        // the song now, sung over 4 s away and named once (not the title), is tapped through its click with no frame between
        var at = 0L; var click: (() -> Unit)? = null
        until {
            val t = Hub.state.value.track!!
            val kar = runBlocking { karaoke(Api.call("/api/tracks/${t.id}")) }!!
            val shown = kar.lines.map { l -> ui.onAllNodesWithText(l, useUnmergedTree = true).fetchSemanticsNodes().lastOrNull() }
            val pos = Hub.player.currentPosition
            kar.lines.indices.firstOrNull { i -> shown[i] != null && abs(kar.times!![i] * 1000 - pos) > 4_000 &&
                kar.lines[i] != t.title && kar.lines.count { it == kar.lines[i] } == 1 }?.let { i ->
                at = (kar.times!![i] * 1000).toLong()
                click = { shown[i]!!.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() }
            }
            click != null
        }
        click!!()
        assertTrue(abs(Hub.player.currentPosition - at) > 3_000)
    }

    @Test fun authorsUploadedAvatarZoomsFromTheSongPage() {
        signIn("lisa@mail.example")
        val jpg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val part = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "me.jpg", jpg.toByteArray().toRequestBody("image/jpeg".toMediaType())).build()
        val avatar = runBlocking { Api.call("/api/me/avatar", "POST", part, multipart = true) }.getString("avatar")
        runBlocking { Session.logout() }
        signIn(); start("https://dravitix.ru/t/101")
        // the author's row on the page (drawn over the tab), the avatar at its start
        see("Лиса Сан")
        val row = ui.onAllNodesWithText("Лиса Сан").onLast().performScrollTo().fetchSemanticsNode().boundsInRoot
        ui.onRoot().performTouchInput { click(Offset(row.left + 15.dp.toPx(), row.center.y)) }
        tap("🔍 Увеличить фото")
        until { Zoom.open.value?.photo?.endsWith(avatar) == true }
    }

    @Test fun dialogsSettleAndASongIsHeard() {
        signIn(); start("https://dravitix.ru/t/106")
        ui.onNode(hasText("Слушать") and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()   // the song's, not the bar's
        Play.until(45_000, sleepMs = 10) { 106 in Library.heard.value }
        tap("Кабинет"); tap("⚙")
        tap("Придумать ник")
        until { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasSetTextAction()).performTextReplacement("Ночной кот")
        tap("Готово")
        until { Session.me.value?.name == "Ночной кот" }
        assertEquals(true, runBlocking { Api.call("/api/tracks/106") }.getBoolean("heard"))
    }
}
