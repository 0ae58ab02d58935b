/*
 * Exercises the server's comment and rating rules straight through Api.call, with no UI, by
 * switching accounts between steps. Session decides which user each call acts as, so the order of
 * signIn and logout calls is what the assertions depend on; signIn makes a new account unless
 * given an address. Refusals are read as exception messages, so a call that unexpectedly succeeds
 * yields null and fails the equality check.
 */
package ru.dravitix.app.song

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api

/** The rules behind the song page, as the site's stand-in keeps them. */
@RunWith(AndroidJUnit4::class)
class SongRulesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Both run before every test, ahead of the first request.
     */
    @Before fun server() { SiteServer.ensure(); Api.init(ctx) }

    private fun signIn(e: String = "rules-${System.nanoTime()}@ex.example") = runBlocking {
        // Returns the new user's id; the !! fails the test if the exchange left nobody signed in.
        Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)); Session.me.value!!.id
    }
    private fun call(path: String, method: String = "GET", body: JSONObject? = null) =
        runBlocking { Api.call(path, method, body?.let { Api.json(it) }) }
    private fun refused(path: String, method: String, body: JSONObject? = null) =
        runCatching { call(path, method, body) }.exceptionOrNull()?.message
    private fun rate(id: Int, h: Int, s: Int, f: Int) =
        call("/api/tracks/$id/rating", "POST", JSONObject().put("hook", h).put("sound", s).put("face", f))

    @Test fun commentRightsFollowTheSession() {
        signIn()
        // A body of spaces is refused as empty.
        assertEquals("Напишите комментарий", refused("/api/tracks/109/comments", "POST", JSONObject().put("body", "  ")))
        val cid = call("/api/tracks/109/comments", "POST", JSONObject().put("body", "Моё")).getInt("id")
        // Reads the list afresh, so the rights reflect whoever is signed in at that moment; first
        // throws if the comment is gone.
        fun mine() = call("/api/tracks/109/comments").getJSONArray("comments").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("id") == cid } }
        fun rights() = mine().let { listOf(it.getBoolean("can_edit"), it.getBoolean("can_delete"), it.getBoolean("can_report")) }
        assertEquals(listOf(true, true, false), rights())
        assertEquals("Нельзя пожаловаться на свой комментарий", refused("/api/reports", "POST", JSONObject().put("commentId", cid).put("reason", "")))
        // A second account: the same comment is now someone else's, so edit and delete flip off
        // and report on.
        signIn()
        assertEquals(listOf(false, false, true), rights())
        assertEquals("Править можно только свой комментарий", refused("/api/comments/$cid", "PUT", JSONObject().put("body", "Чужое")))
        assertEquals("Удалить можно только свой комментарий", refused("/api/comments/$cid", "DELETE"))
        call("/api/reports", "POST", JSONObject().put("commentId", cid).put("reason", ""))
        val r = call("/api/comments/$cid/react", "POST", JSONObject().put("val", -1))
        // Counts after this account's dislike: 0 likes, 1 dislike, and -1 as this user's own
        // reaction.
        assertEquals(listOf(0, 1, -1), listOf(r.getInt("likes"), r.getInt("dislikes"), r.getInt("my")))
        runBlocking { Session.logout() }
        // After logout none of the three rights hold.
        assertEquals(listOf(false, false, false), rights())
        assertEquals("Нужно войти", refused("/api/tracks/109/comments", "POST", JSONObject().put("body", "Гость")))
    }

    @Test fun ratingOnlyAfterListeningNotOwnLowOnlyAfterTheEnd() {
        runBlocking { Session.logout() }
        // can moves through login, own and listen depending on the session, authorship and whether
        // heard was posted.
        assertEquals("login", call("/api/tracks/110/rating").getString("can"))
        // This seeded account is the author of track 102, so even after heard its rating is
        // refused.
        signIn("lisa@mail.example")
        assertEquals("own", call("/api/tracks/102/rating").getString("can"))
        call("/api/tracks/102/heard", "POST")
        assertEquals("Свою песню оценивать нельзя", runCatching { rate(102, 9, 9, 9) }.exceptionOrNull()?.message)
        signIn()
        assertEquals("listen", call("/api/tracks/110/rating").getString("can"))
        assertEquals("Сначала послушайте песню", runCatching { rate(110, 7, 7, 7) }.exceptionOrNull()?.message)
        call("/api/tracks/110/heard", "POST")
        // The 1..10 range is checked before the low-score rule: 11 gets the range message, not the
        // listening one.
        assertEquals("Оценки — от 1 до 10", runCatching { rate(110, 11, 7, 7) }.exceptionOrNull()?.message)
        // Scores 1 and 2 are under 3, so this rating needs complete; heard alone is not enough.
        assertEquals("Оценку ниже 3 мы принимаем, если дослушать песню до конца.", runCatching { rate(110, 1, 2, 3) }.exceptionOrNull()?.message)
        call("/api/tracks/110/complete", "POST")
        val r = rate(110, 1, 2, 3)
        assertEquals(listOf(1, false), listOf(r.getInt("n"), r.getBoolean("show")))  // the average waits for 3
    }
}
