package ru.dravitix.app.author

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.ApiError
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.BASE

/** The site's rules behind net/Author.kt: who may claim, publish and edit what; uploads; albums; coin; A/B halves. */
@RunWith(AndroidJUnit4::class)
class AuthorNetTest {
    @Before fun setUp() { SiteServer.ensure(); Api.init(Cab.ctx); Author.reset() }

    @Test fun verifyRulesUnknownCodeAndClaimedProfile() = runBlocking {
        val n = System.nanoTime(); val h = "bec$n"
        Cab.signIn("$h@ex.example")
        assertEquals(404, Cab.code { Author.challenge(h) })
        Cab.standin("/_standin/suno/profiles/$h", JSONObject().put("name", "Бек"))
        val code = Author.challenge(h).second
        Cab.standin("/_standin/suno/profiles/$h", JSONObject().put("about", code))
        // A code the site never issued is refused with a text reply, not an exception.
        assertEquals("Код не узнан — возьмите новый и вставьте его целиком", Author.verify(h, "DRV-NOPE00"))
        // a code is the challenger's own: another account can't use it, nor claim the profile later
        Cab.signIn("other$n@ex.example")
        assertTrue(Author.verify(h, code)!!.startsWith("Код не узнан"))
        Cab.signIn("$h@ex.example")
        // For the account that asked for the code, verify returns null, meaning the profile is now
        // claimed.
        assertEquals(null, Author.verify(h, code))
        Cab.signIn("other$n@ex.example")
        // Once the profile is claimed, another account's challenge gets 409.
        assertEquals(409, Cab.code { Author.challenge(h) })
    }

    @Test fun publishAndEditRules() = runBlocking {
        val h = Cab.newAuthor()
        val url = Cab.song(h, "Первая")
        val id = Author.publish(url, "Рок", "", sourcesOk = false).t.id
        // Each refusal has its own code. The same link twice gives 409. A song under another
        // handle gives 403. A link that is not a song gives 400. An unknown subgenre gives 400. A
        // release time of 1.0 seconds after the epoch lies in the past and gives 400.
        assertEquals(409, Cab.code { Author.publish(url, "Рок", "", false) })
        assertEquals(403, Cab.code { Author.publish("https://suno.com/song/s102", "", "", false) })
        assertEquals(400, Cab.code { Author.publish("https://example.com/x", "", "", false) })
        assertEquals(400, Cab.code { Author.setSubgenre(id, "Техно") })
        assertEquals(400, Cab.code { Author.release(id, 1.0) })
        // Track 101 belongs to another author in the stub data, so editing or deleting it gives
        // 403.
        assertEquals(403, Cab.code { Author.setTitle(101, "чужая") })
        assertEquals(403, Cab.code { Author.delete(101) })
        // a song released later stays out of the catalog until then
        Author.release(id, System.currentTimeMillis() / 1000.0 + 3600)
        assertFalse(Api.tracks("new", 500).any { it.id == id })
    }

    @Test fun uploadsAreCheckedAndMeasured() = runBlocking {
        val h = Cab.newAuthor()
        val id = Author.publish(Cab.song(h, "Файл"), "", "", false).t.id
        Author.uploadFile(Cab.ctx, id, Cab.wav(3), false)
        val m = Author.mine(id)!!
        // After its first upload, the track has a file and is listed.
        assertTrue(m.hasFile && !m.unlisted)
        // Both channels of Cab.wav(3) carry the same wave, and the master's corr must come out as
        // 1.0 within 0.01.
        assertEquals(1.0, m.j.getJSONObject("master").getDouble("corr"), 0.01)
        // The stored file keeps its full size: 44 header bytes plus 3 s × 8000 frames × 4 bytes,
        // which is 96,044 bytes.
        assertEquals(Cab.bytes(m.t.src!!).size, 44 + 3 * 8000 * 4)
        // Cab.song sets a duration of 3 seconds, so a 9-second file is accepted but the reply
        // warns about its length.
        assertTrue(Author.uploadFile(Cab.ctx, id, Cab.wav(9), false).getString("warn").contains("9 с"))
        val txt = File(Cab.ctx.cacheDir, "x.mp3").apply { writeText("не звук") }
        // A text file named with an .mp3 ending is refused as vocals with 400.
        assertEquals(400, Cab.code { Author.uploadVocals(Cab.ctx, id, Uri.fromFile(txt)) })
        Author.dropFile(id)
        assertFalse(Author.mine(id)!!.hasFile)
    }

    @Test fun albumRenameConflictAndPageOrder() = runBlocking {
        val h = Cab.newAuthor()
        val ids = (1..2).map { Author.publish(Cab.song(h, "П$it"), "", "", false).t.id }
        Author.setAlbum(ids[0], "Альфа"); Author.setAlbum(ids[1], "Бета")
        // Renaming onto an album name that already exists gives 409.
        assertEquals(409, Cab.code { Author.renameAlbum("Альфа", "Бета") })
        Author.albumsOrder(listOf("Бета", "Альфа"))
        // The public author page lists albums in the saved order.
        val page = Api.call("/api/authors/$h").getJSONArray("albums")
        assertEquals(listOf("Бета", "Альфа"), (0 until 2).map { page.getJSONObject(it).getString("name") })
        // The first album, Бета, has no cover of its own, so it takes the image of its only song,
        // ids[1].
        assertTrue(Author.albums().first().cover!!.endsWith("/media/${ids[1]}.png"))
    }

    @Test fun coinOncePerDayOnlyForListedFilesWithPity() = runBlocking {
        val h = Cab.newAuthor()
        val id = Author.publish(Cab.song(h, "Монетка"), "", "", false).t.id
        // The track has no file yet, so the flip is refused with 400.
        assertEquals(400, Cab.code { Author.flip(id) })
        Author.uploadFile(Cab.ctx, id, Cab.wav(3), false)
        // the 30th tails turns into heads
        Cab.standin("/_standin/coin/${Api.uid()}", JSONObject().put("tails", 29))
        val (r, c) = Author.flip(id)
        assertEquals("win", r.getString("result"))
        // tails drops to 0 if the win came from the bonus; after an ordinary heads it stays at 29.
        assertEquals(if (r.getBoolean("bonus")) 0 else 29, c.tails)
        // A win puts the track on air until more than six days from now.
        assertTrue(Author.mine(id)!!.radioUntil!! > System.currentTimeMillis() / 1000.0 + 6 * 86400)
        // A second flip on the same day gives 429.
        assertEquals(429, Cab.code { Author.flip(id) })
        // Setting ago to 86401 seconds puts the last flip just over a day back, which lifts the
        // daily limit, so the 400 that follows comes from the airtime rule.
        Cab.standin("/_standin/coin/${Api.uid()}", JSONObject().put("ago", 86401))
        assertEquals(400, Cab.code { Author.flip(id) })   // already on air
    }

    @Test fun abHalfOfListenersHearBAndTheChoiceReplacesTheFile() = runBlocking {
        val h = Cab.newAuthor()
        val id = Author.publish(Cab.song(h, "АБ"), "", "", false).t.id
        // Starting A/B before version A has a file gives 400.
        assertEquals(400, Cab.code { Author.abStart(Cab.ctx, id, Cab.wav(3)) })
        Author.uploadFile(Cab.ctx, id, Cab.wav(3), false)
        Author.abStart(Cab.ctx, id, Cab.wav(4, name = "b.wav"))
        val b = BASE + "/media/ab/$id"
        repeat(2) {
            Cab.signIn("ab$it-${System.nanoTime()}@ex.example")
            // Each fresh listener hears B exactly when uid plus track id is odd. For example, uid
            // 7 and id 12 give 19, which is odd, so src is the B path.
            assertEquals((Api.uid() + id) % 2 == 1, Api.track(id).src == b)
        }
        Cab.signIn("$h@ex.example")
        Author.abFinish(id, "b")
        // Keeping b replaces the track file, which now has the 4-second WAV's size: 44 + 4 × 8000
        // × 4, or 128,044 bytes.
        assertEquals(44 + 4 * 8000 * 4, Cab.bytes(Author.mine(id)!!.t.src!!).size)
    }
}
