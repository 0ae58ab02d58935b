/*
 * Exercises the Chat singleton against the local SiteServer, with two fresh accounts taking turns
 * as the signed-in user. Each test switches identity through asUser and then reads Chat.state,
 * Chat.unread or Chat.seenId after a send, poll or stateOnce call. Session and Chat keep their
 * state between calls, so the order of the asUser calls decides whose view each assertion sees.
 * The nanoTime suffix keeps each run's accounts, names and search words apart from other data on
 * the same server.
 */
package ru.dravitix.app.chat

import android.content.Context
import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicInteger
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.ApiError
import ru.dravitix.app.net.BASE
import ru.dravitix.app.net.Library

/** The chat through Chat against stubs/site, with two users taking turns (a and b). */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One suffix per test instance, so addresses and names differ on every run; the assertions
     * expect the site to show each user under nameA or nameB.
     */
    private val n = System.nanoTime()
    private val a = "chat-a-$n@ex.example"
    private val b = "chat-b-$n@ex.example"
    private val nameA = "chat-a-$n"
    private val nameB = "chat-b-$n"

    @Before fun setUp() {
        // Runs before every test, so each test starts with the server up and the API, chat and
        // sound singletons initialised against the application context.
        SiteServer.ensure(); Api.init(ctx); Chat.init(ctx); ChatSounds.init(ctx)
    }

    /** Signs in as [email] and loads the feed as that user sees it. */
    private fun asUser(email: String) = runBlocking {
        // Signs in by the e-mail code flow: emailStart asks for a code, SiteServer.mailCode reads
        // it back, and exchange signs in. The poll then reloads the feed, so flags such as mine
        // and toMe reflect this user.
        Session.emailStart(email); Session.exchange(SiteServer.mailCode(email)); Chat.poll()
    }

    private fun feed(id: Int) = Chat.state.value.messages.first { it.id == id }
    /**
     * Returns the status of the ApiError thrown by the block; if the block succeeds,
     * exceptionOrNull is null and the cast fails, which fails the test.
     */
    private fun code(block: suspend () -> Unit) = (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiError).code

    @Test fun sendReplyEditAndSignedOutReadsOnly() = runBlocking {
        asUser(a)
        // send trims the body, and a blank body gives null instead of a message.
        val hi = Chat.send("  Привет всем  ")!!
        assertEquals("Привет всем", hi.body)
        assertNull(Chat.send("   "))
        assertEquals(hi.id, Chat.state.value.messages.last().id)
        asUser(b)
        val re = Chat.send("И тебе", hi.id)!!
        Chat.edit(re.id, "И тебе привет")
        asUser(a)
        val got = feed(re.id)
        // A reply carries a Quote made of the quoted message's id, its author's name and its body.
        assertEquals(Quote(hi.id, nameA, "Привет всем"), got.reply)
        assertEquals("И тебе привет", got.body)
        // Seen by a, b's reply is edited, is addressed to a because it quotes a's message, and is
        // not a's own.
        assertTrue(got.edited && got.toMe && !got.mine)
        // A raw call skips Chat.send's trimming, which shows that the site itself refuses a blank
        // body with 400.
        assertEquals(400, code { Api.call("/api/chat", "POST", Api.json(org.json.JSONObject().put("body", " "))) })
        // Signed out, the feed can still be read, but nothing counts as mine.
        Session.logout(); Chat.poll()
        assertFalse(feed(re.id).mine)
        assertEquals(401, code { Chat.send("гость") })
        // Signed in as b, editing a's message is refused with 403.
        assertEquals(403, code { asUser(b); Chat.edit(hi.id, "чужое") })
    }

    @Test fun imageWithCaption() = runBlocking {
        asUser(a)
        // Downloads a stub image to use as the upload.
        val png = Api.http.newCall(Request.Builder().url("$BASE/media/101.png").build()).execute().use { it.body!!.bytes() }
        Chat.sendImage(png, " обложка ", null)
        val m = Chat.state.value.messages.last()
        assertEquals("обложка", m.body)
        // The expected width 64 is the size the site reports for that image.
        assertEquals(64, m.image!!.w)
        val back = Api.http.newCall(Request.Builder().url(m.image!!.url).build()).execute().use { it.body!!.bytes() }
        // The site serves the stored image back byte for byte.
        assertTrue(back.contentEquals(png))
    }

    @Test fun typingShowsForTheOtherAndStops() = runBlocking {
        asUser(a); Chat.typing(true)
        asUser(b); Chat.stateOnce(true)
        assertTrue(nameA in Chat.state.value.typing)
        asUser(a); Chat.typing(false)
        asUser(b); Chat.stateOnce(true)
        assertFalse(nameA in Chat.state.value.typing)
        // Sending a message ends the typing mark even without typing(false).
        asUser(a); Chat.typing(true); Chat.send("готово")
        asUser(b); Chat.stateOnce(true)
        assertFalse(nameA in Chat.state.value.typing)
    }

    @Test fun feedStateViewersPeopleUnreadAndOlderPages() = runBlocking {
        asUser(b); Chat.stateOnce(true)
        asUser(a)
        // Sends 55 messages, more than the 50-message page asserted below.
        repeat(55) { Chat.send("строка $it") }
        Chat.stateOnce(true)
        val st = Chat.state.value
        assertTrue(st.viewers >= 2 && st.authed && st.imgOk && st.pollOk)
        assertTrue(st.people.any { it.name == nameB && it.online })
        asUser(b)
        val seenBefore = Chat.seenId
        Chat.stateOnce(true)
        // The check uses >= because other messages may also be unread.
        assertTrue(Chat.unread.value >= 55)
        assertEquals(50, Chat.state.value.messages.size)
        assertTrue(Chat.state.value.hasMore)
        // older loads the previous page into the list, and the ids stay in ascending order.
        Chat.older()
        val ids = Chat.state.value.messages.map { it.id }
        assertTrue(ids.size > 50 && ids == ids.sorted())
        val last = ids.last()
        Chat.seen(last)
        assertEquals(0, Chat.unread.value)
        assertTrue(last > seenBefore)
        Thread.sleep(2500)
        // Clearing the "chat" prefs and re-initialising shows that seenId does not come from them.
        ctx.getSharedPreferences("chat", 0).edit().clear().commit()
        Chat.init(ctx)
        Chat.stateOnce(true)
        assertEquals(last, Chat.seenId)   // kept in the account's prefs (rc_seen)
    }

    /** Counts the chat sounds played. */
    @Implements(AudioTrack::class)
    class CountingTrack : ShadowAudioTrack() {
        /**
         * Counts the play calls instead of playing audio.
         */
        @Implementation public override fun play() { plays.incrementAndGet() }
        /**
         * Kept in the companion so the test reads one count across all AudioTrack instances.
         */
        companion object { val plays = AtomicInteger() }
    }

    /**
     * The counting shadow applies only to this test.
     */
    @Config(shadows = [CountingTrack::class])
    @Test fun mentionReachesTheNamedUserWithASound() = runBlocking {
        asUser(a); Chat.send("кто тут?")
        // b reads the feed once before the mention, so the mention is new at b's next read.
        asUser(b); Chat.stateOnce(true)
        asUser(a); val m = Chat.send("@$nameB загляни")!!
        asUser(b)
        assertTrue(feed(m.id).toMe)
        val before = CountingTrack.plays.get()
        Chat.stateOnce(true)
        // Waits up to 30 × 100 ms = 3 s for the sound, and stops sleeping once the count changes.
        repeat(30) { if (CountingTrack.plays.get() == before) Thread.sleep(100) }
        assertEquals(before + 1, CountingTrack.plays.get())
        assertEquals(m.id, Library.mentions().first().id)
        assertTrue(Library.mentions().first().unread)
        Library.mentionsSeen()
        assertFalse(Library.mentions().first().unread)
    }

    @Test fun reactAndReport() = runBlocking {
        asUser(a); val m = Chat.send("оцените")!!
        // Reacting to one's own message is refused with 400.
        assertEquals(400, code { Chat.react(m, 1) })
        asUser(b)
        Chat.react(feed(m.id), 1)
        assertEquals(1 to 1, feed(m.id).let { it.likes to it.my })
        // Switching from like to dislike moves the count, and repeating the same reaction clears
        // it.
        Chat.react(feed(m.id), -1)
        assertEquals(Triple(0, 1, -1), feed(m.id).let { Triple(it.likes, it.dislikes, it.my) })
        Chat.react(feed(m.id), -1)
        assertEquals(0, feed(m.id).dislikes)
        Chat.report(m.id, "спам")
        asUser(a)
        // Reporting one's own message is refused with 400.
        assertEquals(400, code { Chat.report(m.id, "сам на себя") })
    }

    @Test fun pollCreateVoteChangeVotersQuestionClose() = runBlocking {
        asUser(a)
        // The blank option is dropped, leaving two options, and the poll gets an end time.
        Chat.createPoll("Что слушаем?", listOf("рок", " ", "поп"), null, 1)
        val pm = Chat.state.value.messages.last()
        assertEquals(listOf("рок", "поп"), pm.poll!!.options.map { it.text })
        assertNotNull(pm.poll!!.endsAt)
        asUser(b)
        Chat.stateOnce(true)
        assertTrue(Chat.state.value.polls.unvoted >= 1)
        // pollVote returns the updated poll, and a second vote moves b's vote from option 0 to
        // option 1.
        assertEquals(0, Chat.pollVote(feed(pm.id), 0)!!.my)
        val p = Chat.pollVote(feed(pm.id), 1)!!
        assertEquals(listOf(0, 1), p.options.map { it.n })
        // Voters come back keyed by option index, including options with no votes.
        assertEquals(mapOf(0 to emptyList(), 1 to listOf(nameB)), Chat.pollVoters(pm.id))
        // Only the poll's author may change the question.
        assertEquals(403, code { Chat.pollQuestion(feed(pm.id), "Чужой вопрос") })
        asUser(a)
        assertEquals(1, feed(pm.id).poll!!.total)
        // A question as short as "Ну" is refused with 400.
        assertEquals(400, code { Chat.pollQuestion(pm, "Ну") })
        assertEquals("Что слушаем вечером?", Chat.pollQuestion(pm, "Что слушаем вечером?").body)
        assertTrue(Chat.pollClose(pm)!!.closed)
        Chat.poll()
        // Closing posts a message linked to the poll through pollOf that names the winning option.
        assertEquals("Голосование «Что слушаем вечером?» завершено: побеждает «поп»", Chat.state.value.messages.last { it.pollOf == pm.id }.body)
        assertTrue(Chat.polls("closed", 0).items.any { it.id == pm.id })
        assertFalse(Chat.polls("open", 0).items.any { it.id == pm.id })
        asUser(b)
        // Once the poll is closed, a vote with null is refused with 400.
        assertEquals(400, code { Chat.pollVote(feed(pm.id), null) })
    }

    @Test fun searchPagesOn() = runBlocking {
        asUser(a)
        val word = "слово$n"
        repeat(25) { Chat.send("Ищем $word номер $it") }
        // The doubled space and upper case are normalised, so terms come back as two lowercase
        // words.
        val first = Chat.search("ищем  ${word.uppercase()}", 0)
        assertEquals(listOf("ищем", word), first.terms)
        assertEquals(25, first.total)
        // 25 matches give a first page of 20 with more set, newest first, so item 0 is number 24;
        // offset 20 then returns the last 5.
        assertEquals(20, first.items.size)
        assertTrue(first.more)
        assertEquals("Ищем $word номер 24", first.items[0].body)
        val next = Chat.search("ищем $word", 20)
        assertEquals(5, next.items.size)
        assertFalse(next.more)
    }

    @Test fun jumpToDayAndMessage() = runBlocking {
        asUser(a)
        val m = Chat.send("отметка дня")!!
        val days = Chat.days()
        // days lists the newest day first, together with its message count.
        assertTrue(days.first().first == m.day && days.first().second >= 1)
        // jumpTo loads messages around the day and returns an id at or before m that is now in the
        // list, which still ends with its highest id.
        val near = Chat.jumpTo(m.day)!!
        assertTrue(near <= m.id && Chat.state.value.messages.any { it.id == near })
        assertEquals(Chat.state.value.messages.last().id, Chat.state.value.messages.maxOf { it.id })
        // A day without messages, or an id that does not exist, gives null.
        assertNull(Chat.jumpTo("2001-01-01"))
        assertEquals(m.id, Chat.jumpToMsg(m.id))
        assertNull(Chat.jumpToMsg(Int.MAX_VALUE))
    }
}
