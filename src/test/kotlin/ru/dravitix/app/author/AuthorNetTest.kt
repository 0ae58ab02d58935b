package ru.dravitix.app.author

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.ApiError
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.BASE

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
    suspend fun song(h: String, title: String, vararg sources: String, id: String = "x${System.nanoTime()}"): String {
        standin("/_standin/suno/songs/$id", JSONObject().put("handle", h).put("title", title).put("style", "pop, 120 bpm")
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

/** net/Author.kt against stubs/site: profiles, verify, edits, publish, uploads, covers, albums, coin, A/B. */
@RunWith(AndroidJUnit4::class)
class AuthorNetTest {
    @Before fun setUp() { SiteServer.ensure(); Api.init(Cab.ctx); Author.reset() }

    @Test fun becomeAuthorShowHide() = runBlocking {
        val n = System.nanoTime(); val h = "bec$n"
        Cab.signIn("$h@ex.example")
        assertTrue(Author.loadProfiles().isEmpty())
        assertEquals(404, Cab.code { Author.challenge(h) })
        Cab.standin("/_standin/suno/profiles/$h", JSONObject().put("name", "Бек"))
        val (hh, code) = Author.challenge("https://suno.com/@$h")
        assertEquals(h, hh)
        assertTrue(Author.verify(h, code)!!.startsWith("Код не найден в About"))
        assertEquals("Код не узнан — возьмите новый и вставьте его целиком", Author.verify(h, "DRV-NOPE00"))
        Cab.standin("/_standin/suno/profiles/$h", JSONObject().put("about", "мой код $code"))
        Cab.standin("/_standin/verify/$code/age", JSONObject().put("seconds", 1801), "POST")
        assertEquals("Код истёк — возьмите новый", Author.verify(h, code))
        val code2 = Author.challenge(h).second
        Cab.standin("/_standin/suno/profiles/$h", JSONObject().put("about", "мой код $code2"))
        assertNull(Author.verify(h, code2))
        assertEquals(listOf(h), Author.profiles.value!!.map { it.handle })
        Author.setShown(h, false)
        assertFalse(Author.loadProfiles().single().shown)
        // someone else can't claim it
        Cab.signIn("other$n@ex.example")
        assertEquals(409, Cab.code { Author.challenge(h) })
    }

    @Test fun publishAndEditOwnTrack() = runBlocking {
        val h = Cab.newAuthor()
        val url = Cab.song(h, "Первая")
        val t = Author.publish(url, "Рок", "Сборник", sourcesOk = false)
        assertEquals("Первая", t.t.title); assertEquals("Сборник", t.t.album); assertFalse(t.hasFile)
        assertEquals(409, Cab.code { Author.publish(url, "Рок", "", false) })
        // a song made from someone else's song needs the consent box
        val foreign = Cab.song(h, "Кавер", "s101")
        val e = runCatching { Author.publish(foreign, "", "", false) }.exceptionOrNull() as ApiError
        assertEquals("lisa_sun", e.detail!!.getJSONArray("sources").getJSONObject(0).getString("handle"))
        Author.publish(foreign, "", "", true)
        assertEquals(403, Cab.code { Author.publish("https://suno.com/song/s102", "", "", false) })

        val id = t.t.id
        Author.setTitle(id, "  Новая  ")
        assertEquals(400, Cab.code { Author.setTitle(id, "   ") })
        Author.setGenre(id, "Поп"); Author.setSubgenre(id, "Дрим-поп")
        assertEquals(400, Cab.code { Author.setSubgenre(id, "Техно") })
        Author.setStyle(id, "dark, 90 bpm")
        assertTrue(Author.mine(id)!!.styleByUser)
        Author.resetStyle(id)
        Author.setAlbum(id, "Другой"); Author.setExplicit(id, true); Author.setOffline(id, false)
        var m = Author.mine(id)!!
        assertEquals(listOf("Новая", "Поп", "Дрим-поп", "pop, 120 bpm", "Другой"), listOf(m.t.title, m.t.genre, m.t.subgenre, m.t.style, m.t.album))
        assertTrue(m.explicit && !m.offline && !m.styleByUser)
        val at = System.currentTimeMillis() / 1000.0 + 3600
        Author.release(id, at)
        m = Author.mine(id)!!
        assertTrue(m.unlisted); assertEquals(at, m.releaseAt!!, 0.01)
        assertFalse(Api.tracks("new", 500).any { it.id == id })
        Author.release(id, null)
        assertFalse(Author.mine(id)!!.unlisted)
        Author.setUnlisted(id, true)
        assertTrue(Author.mine(id)!!.unlisted)
        Author.setLyrics(id, "а\nб\nв")
        assertEquals("а\nб\nв", Author.lyrics(id))
        Api.call("/api/tracks/$id/descr", "PUT", Api.json(JSONObject().put("descr", "О песне")))
        assertEquals("О песне", Api.call("/api/tracks/$id").getString("descr"))
        Author.delete(id)
        assertNull(Author.mine(id))
        assertEquals(403, Cab.code { Author.setTitle(101, "чужая") })
    }

    @Test fun uploadFileVocalsAndCover() = runBlocking {
        val h = Cab.newAuthor()
        val id = Author.publish(Cab.song(h, "Файл"), "", "", false).t.id
        val r = Author.uploadFile(Cab.ctx, id, Cab.wav(3, inverted = true), hold = true)
        assertTrue(r.getBoolean("held") && r.getBoolean("converted"))
        var m = Author.mine(id)!!
        assertTrue(m.hasFile && m.unlisted)
        assertTrue(m.j.getJSONObject("master").getDouble("corr") < -0.9)
        assertEquals(Cab.bytes(m.t.src!!).size, 44 + 3 * 8000 * 4)
        // a replacement much longer than the song warns
        assertTrue(Author.uploadFile(Cab.ctx, id, Cab.wav(9), false).getString("warn").contains("9 с"))
        Author.uploadVocals(Cab.ctx, id, Cab.wav(3, name = "voc.mp3"))
        assertTrue(Author.mine(id)!!.hasVocals)
        Author.dropVocals(id)
        assertFalse(Author.mine(id)!!.hasVocals)
        val txt = File(Cab.ctx.cacheDir, "x.mp3").apply { writeText("не звук") }
        assertEquals(400, Cab.code { Author.uploadVocals(Cab.ctx, id, Uri.fromFile(txt)) })

        val png = Cab.bytes("$BASE/media/105.png")
        Author.uploadCover(id, png)
        m = Author.mine(id)!!
        assertTrue(m.coverOwn); assertTrue(Cab.bytes(m.t.cover!!).contentEquals(png))
        Author.resetCover(id)
        assertFalse(Author.mine(id)!!.coverOwn)
        Author.dropFile(id)
        assertFalse(Author.mine(id)!!.hasFile)
    }

    @Test fun albumsShelvesOrderAndCover() = runBlocking {
        val h = Cab.newAuthor()
        val ids = (1..3).map { Author.publish(Cab.song(h, "П$it"), "", "", false).t.id }
        Author.makeAlbum("Альфа", ids.take(2)); Author.setAlbum(ids[2], "Бета")
        assertEquals(listOf("Альфа" to 2, "Бета" to 1), Author.albums().map { it.name to it.count })
        Author.renameAlbum("Альфа", "Гамма")
        assertEquals(409, Cab.code { Author.renameAlbum("Гамма", "Бета") })
        Author.albumsOrder(listOf("Бета", "Гамма"))
        assertEquals(listOf("Бета", "Гамма"), Author.albums().map { it.name })
        Author.albumTracksOrder("Гамма", listOf(ids[1], ids[0]))
        assertEquals(listOf(2, 1), ids.take(2).map { Author.mine(it)!!.t.albumPos })
        val first = Author.albums().last().cover
        assertTrue(first!!.endsWith("/media/${ids[1]}.png"))
        Author.albumCover("Гамма", Cab.bytes("$BASE/media/101.png"))
        assertTrue(Author.albums().last().ownCover)
        Author.albumCoverReset("Гамма")
        assertEquals(first, Author.albums().last().cover)
        val page = Api.call("/api/authors/$h")
        assertEquals(listOf("Бета", "Гамма"), (0 until 2).map { page.getJSONArray("albums").getJSONObject(it).getString("name") })
    }

    @Test fun coinFlipOncePerDayWithPity() = runBlocking {
        val h = Cab.newAuthor()
        val id = Author.publish(Cab.song(h, "Монетка"), "", "", false).t.id
        assertTrue(Author.coin().available)
        assertEquals(400, Cab.code { Author.flip(id) })
        Author.uploadFile(Cab.ctx, id, Cab.wav(3), false)
        val (res, c) = Author.flip(id)
        if (res.getString("result") == "win") assertNotNull(Author.mine(id)!!.radioUntil) else assertEquals(1, c.tails)
        assertFalse(c.available)
        assertEquals(429, Cab.code { Author.flip(id) })
        // the 30th tails turns into heads
        val id2 = Author.publish(Cab.song(h, "Вторая"), "", "", false).t.id
        Author.uploadFile(Cab.ctx, id2, Cab.wav(3), false)
        Cab.standin("/_standin/coin/${Api.uid()}", JSONObject().put("tails", 29).put("ago", 86401))
        val (r2, c2) = Author.flip(id2)
        assertEquals("win", r2.getString("result"))
        assertEquals(if (r2.getBoolean("bonus")) 0 else 29, c2.tails)
        assertTrue(Author.mine(id2)!!.radioUntil!! > System.currentTimeMillis() / 1000.0 + 6 * 86400)
    }

    @Test fun abTestHalvesListenersAndKeepsTheChoice() = runBlocking {
        val h = Cab.newAuthor()
        val id = Author.publish(Cab.song(h, "АБ"), "", "", false).t.id
        assertEquals(400, Cab.code { Author.abStart(Cab.ctx, id, Cab.wav(3)) })
        Author.uploadFile(Cab.ctx, id, Cab.wav(3), false)
        Author.abStart(Cab.ctx, id, Cab.wav(4, name = "b.wav"))
        assertTrue(Author.mine(id)!!.abOn)
        var ab = Author.abStatus(id).getJSONObject("ab")
        assertEquals("running", ab.getString("status")); assertEquals("a", ab.getString("owner_view"))
        Author.abView(id, "b")
        assertEquals(Api.track(id).src, BASE + Author.abStatus(id).getJSONObject("ab").getString("b_url"))
        Author.uploadVocals(Cab.ctx, id, Cab.wav(1), "b")
        assertTrue(Author.abStatus(id).getJSONObject("ab").getBoolean("has_b_vocals"))
        Author.dropVocals(id, "b")
        Author.abFinish(id, "b")
        ab = Author.abStatus(id).getJSONObject("ab")
        assertEquals("done" to "b", ab.getString("status") to ab.getString("winner"))
        assertFalse(Author.mine(id)!!.abOn)
        assertEquals(44 + 4 * 8000 * 4, Cab.bytes(Author.mine(id)!!.t.src!!).size)
    }
}
