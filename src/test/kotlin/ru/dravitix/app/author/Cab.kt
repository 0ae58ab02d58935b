package ru.dravitix.app.author

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.ApiError
import ru.dravitix.app.net.Author
import ru.dravitix.app.ui.DravitixTheme

/** Stand-in helpers: the Suno side, audio files, a fresh verified author. */
object Cab {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    suspend fun standin(path: String, body: JSONObject, method: String = "PUT") = Api.call(path, method, Api.json(body))

    suspend fun signIn(email: String) { Session.emailStart(email); Session.exchange(SiteServer.mailCode(email)) }

    /** A new account with its own verified Suno profile; returns the handle. */
    suspend fun newAuthor(): String {
        val n = System.nanoTime(); val h = "au$n"
        signIn("$h@ex.example")
        standin("/_standin/suno/profiles/$h", JSONObject().put("name", "Автор $n"))
        val (hh, code) = Author.challenge("@$h")
        standin("/_standin/suno/profiles/$h", JSONObject().put("about", "Пою. $code"))
        check(Author.verify(hh, code) == null)
        return h
    }

    /** A song on the Suno side under [h]; returns its link. */
    suspend fun song(h: String, title: String, vararg sources: String, style: String = "pop, 120 bpm", sound: JSONObject = JSONObject()): String {
        val id = "x${System.nanoTime()}"
        standin("/_standin/suno/songs/$id", sound.put("handle", h).put("title", title).put("style", style)
            .put("lyrics", "Раз строка\nДва строка").put("duration", 3).put("sources", JSONArray(sources.toList())))
        return "https://suno.com/song/$id"
    }

    /** A 16-bit stereo WAV of [sec] seconds; [inverted] puts the right channel out of phase. */
    fun wav(sec: Int, inverted: Boolean = false, name: String = "song.wav"): Uri {
        val rate = 8000; val n = sec * rate
        val out = ByteArrayOutputStream()
        fun le(v: Int, b: Int) { for (i in 0 until b) out.write((v shr (8 * i)) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + n * 4, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(2, 2); le(rate, 4); le(rate * 4, 4); le(4, 2); le(16, 2)
        out.write("data".toByteArray()); le(n * 4, 4)
        for (i in 0 until n) { val s = (sin(i * 0.05) * 12000).toInt(); le(s, 2); le(if (inverted) -s else s, 2) }
        val f = File(ctx.cacheDir, "${System.nanoTime()}-$name").apply { writeBytes(out.toByteArray()) }
        return Uri.fromFile(f)
    }

    fun bytes(url: String): ByteArray =
        Api.http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    fun code(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiError).code
}

/** Answers each picker the screen launches with the next of [results] (a Uri or null). */
class Picks(vararg results: Any?) : ActivityResultRegistryOwner {
    private val queue = ArrayDeque(results.toList())
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            @Suppress("UNCHECKED_CAST") dispatchResult(requestCode, queue.removeFirst() as O)
        }
    }
}

/** A compose rule whose standard test dispatcher runs the screen's coroutines on the test thread, as the main thread would. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun screenRule() = createComposeRule(StandardTestDispatcher())

/** Composes [screen] inside DravitixTheme, with [picks] answering its pickers. */
fun ComposeContentTestRule.show(picks: Picks = Picks(), screen: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides picks) { DravitixTheme { screen() } }
}
fun ComposeContentTestRule.see(t: String, sub: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
fun ComposeContentTestRule.tap(t: String, sub: Boolean = false) { see(t, sub); onAllNodesWithText(t, substring = sub)[0].performClick() }
/** Taps the last node with text [t]: the one in a sheet drawn over the screen. */
fun ComposeContentTestRule.tapLast(t: String) { see(t); onAllNodesWithText(t).onLast().performClick() }
/** Replaces the text of the [n]-th text field. */
fun ComposeContentTestRule.type(v: String, n: Int = 0) = onAllNodes(hasSetTextAction())[n].performTextReplacement(v)
fun ComposeContentTestRule.toast(t: String) = waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith(t) == true }
