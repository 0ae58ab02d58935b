/*
 * Exercises the offline collection through the compose screens and the Offline store, against
 * SiteServer. One test saves two liked songs from the likes page and checks the files in
 * filesDir/offline. It then replaces Api's private http client with one whose sockets never
 * connect, so the reloaded catalog falls back to saved songs and the card plays the local file. It
 * ends by deleting everything through the offline screen. The other test uploads a replacement
 * file for a saved track and checks that sync fetches the new copy. Each test starts with an empty
 * store.
 */
package ru.dravitix.app.offline

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.fmtBytes
import ru.dravitix.app.player.Hub
import ru.dravitix.app.ui.NavigatorScreen
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.MeloScreen
import ru.dravitix.app.ui.OfflineScreen

/** Offline listening: the likes page's bar saves, Screen.Offline lists and plays, sync clears. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp")
class OfflineTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Offline state belongs to the whole process, so every test clears it only after
     * SiteServer.ensure().
     */
    @Before fun setUp() { SiteServer.ensure(); runBlocking { Offline.remove(Offline.saved.value.keys) } }
    /**
     * Stops the player and drains the main looper, so player callbacks still queued cannot reach
     * the next test.
     */
    @After fun down() { Hub.stop(); ShadowLooper.idleMainLooper() }

    /**
     * Runs the mail-code sign-in for the address and then refreshes the session, all blocking the
     * calling thread.
     */
    private fun signIn(email: String) = runBlocking { Session.emailStart(email); Session.exchange(SiteServer.mailCode(email)); Session.refresh() }
    /**
     * Waits up to 15 s for any node whose text contains the given text. Matching substrings lets a
     * caller check a prefix, such as the save bar's label.
     */
    private fun shown(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * This is the directory the tests inspect directly for saved copies and index.json.
     */
    private fun dir() = File(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "offline")

    /** Every request of the app's client fails to connect, as with no network. */
    private fun networkGone() = Api::class.java.getDeclaredField("http").run {
        // http is a private field of the Api object, so it is opened by reflection. Because the
        // backing field of a Kotlin object property is static, set(null, …) replaces it.
        isAccessible = true
        set(null, Api.http.newBuilder().connectionPool(okhttp3.ConnectionPool()).socketFactory(object : SocketFactory() {
            // All four createSocket overloads throw, so every new connection fails whichever
            // overload OkHttp calls.
            override fun createSocket(h: String, p: Int): Socket = throw IOException("нет сети")
            override fun createSocket(h: String, p: Int, a: InetAddress, lp: Int): Socket = throw IOException("нет сети")
            override fun createSocket(a: InetAddress, p: Int): Socket = throw IOException("нет сети")
            override fun createSocket(a: InetAddress, p: Int, la: InetAddress, lp: Int): Socket = throw IOException("нет сети")
        }).build())
    }

    @Test fun saveLikedSeeSizePlayLocallyRemove() {
        signIn("off-${System.nanoTime()}@ex.example")
        // Clears the likes and then votes for 104 and 110, so the likes page offers exactly two
        // songs ("2 песни").
        runBlocking { Library.reset(); Library.vote(104); Library.vote(110) }
        // The content reads this state, so assigning page.value recomposes into another screen
        // without calling setContent again.
        val page = mutableStateOf("melo")
        compose.setContent {
            DravitixTheme { when (page.value) { "melo" -> MeloScreen(false); "catalog" -> NavigatorScreen(); else -> OfflineScreen() } }
        }
        shown("Все →"); compose.onNodeWithText("Все →").performClick()
        shown("⬇ Сохранить офлайн · 2 песни")
        compose.onNodeWithText("⬇ Сохранить офлайн", substring = true).performClick()
        shown("✓ Всё здесь сохранено офлайн")
        assertEquals("Сохранено офлайн: 2 песни", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf(104, 110), Offline.saved.value.keys)
        // Each copy is stored as "<id>.<ext>" next to index.json.
        assertTrue(File(dir(), "104.wav").length() > 0 && File(dir(), "index.json").exists())

        page.value = "offline"
        // The header must show the same total that fmtBytes gives for Offline.totalBytes.
        shown("2 песни · ${fmtBytes(Offline.totalBytes)}")
        // the network is gone: the catalog (loaded anew) falls back to the saved songs
        networkGone()
        // Must come after networkGone: the reset makes the catalog load again, and that load must
        // meet the dead network to trigger the fallback.
        runBlocking { Library.reset() }
        page.value = "catalog"
        shown("Нет связи — офлайн-коллекция")
        compose.onAllNodesWithContentDescription("Слушать")[0].performClick()
        // the card plays the saved file
        val id = Hub.state.value.track!!.id
        assertTrue(id in setOf(104, 110))
        val item = Hub.player.currentMediaItem!!.localConfiguration!!.uri.toString()
        // The media item must point at the local file, not at the song's web address.
        assertEquals(android.net.Uri.fromFile(File(dir(), "$id.wav")).toString(), item)
        // it sounds (the idle compose clock may carry it to its end, and on to the other saved song)
        var t = 0
        // Allows up to 401 rounds of 50 ms of looper time. It stops as soon as the song plays or
        // the player reaches STATE_ENDED, because the fake clock can carry a short file through to
        // its end.
        while (!Hub.state.value.playing && Hub.player.playbackState != Player.STATE_ENDED && t++ < 400) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(4)
        }
        assertTrue(Hub.state.value.track?.id in setOf(104, 110))
        assertEquals(null, Hub.player.playerError)
        assertTrue(Hub.state.value.playing || Hub.player.playbackState == Player.STATE_ENDED)

        page.value = "offline"
        shown("Удалить всё")
        compose.onNodeWithText("Удалить всё").performClick()
        // "Удалить всё" only asks for confirmation; the second tap does the deletion.
        compose.onNodeWithText("Точно удалить всё?").performClick()
        shown("Здесь пока пусто")
        // Deleting the whole collection also removes the files, not only the index entries.
        assertFalse(File(dir(), "$id.wav").exists())
    }

    @Test fun syncFetchesAgainAFileTheAuthorReplaced() {
        signIn("off-${System.nanoTime()}@ex.example")
        // Saves track 102 as a fresh user before the file is replaced.
        runBlocking { Offline.save(listOf(Api.track(102))) }
        // The saved bytes are uploaded back unchanged, so the new copy can be compared byte for
        // byte.
        val wav = File(dir(), "102.wav").readBytes()
        // Switches to the account that uploads the replacement for 102.
        signIn("lisa@mail.example")
        // A multipart form with the track id in "tid" and the audio in "file".
        val up = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("tid", "102")
            .addFormDataPart("file", "new.wav", wav.toRequestBody("audio/wav".toMediaType())).build()
        runBlocking { Api.call("/api/tracks/file", "POST", up, auth = true) }
        try {
            // sync returns 0 here, and the track stays in the saved set.
            assertEquals(0, runBlocking { Offline.sync() })
            // the site's file has a new address (/media/file/102, no dot: mp3): the copy is fetched from it
            assertEquals(setOf(102), Offline.saved.value.keys)
            // The new copy is named by the new address, and the old wav copy is not what
            // Offline.local returns.
            assertTrue(Offline.local(102)!!.endsWith("/102.mp3"))
            assertTrue(wav.contentEquals(File(dir(), "102.mp3").readBytes()))
        } finally { runBlocking { Api.call("/api/tracks/102/file", "DELETE", auth = true) } }
    }
}
