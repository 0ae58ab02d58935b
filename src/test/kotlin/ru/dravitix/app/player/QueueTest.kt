/*
 * Tests Hub's queue playback against SiteServer with a signed-in session. It covers server play
 * counts and the heard and completion flags, next and prev, shuffle and repeat, skipping a track
 * that cannot load, playing a saved local file, and NetRetryPolicy's delays. Play.until and
 * Play.pass step the main looper and give the player threads real time. Server counters are read
 * back through Play.track.
 */
package ru.dravitix.app.player

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.Track

@RunWith(AndroidJUnit4::class)
class QueueTest {
    /**
     * Unlike the other player tests, this one signs in with a fresh address.
     */
    @Before fun up() = Play.start()
    @After fun down() = Play.end()

    private fun tracks(vararg ids: Int) = runBlocking { ids.map { Api.track(it) } }
    /**
     * A plain predicate for the Play.until calls below.
     */
    private fun playing(id: Int) = Hub.state.value.track?.id == id && Hub.state.value.playing

    @Test fun playsAListAsAQueue() {
        val (a, b) = tracks(110, 106)
        // Counters are read before playback so later checks compare increments, not absolute
        // values.
        val plays = Play.track(a.id).getInt("plays"); val done = Play.track(a.id).getInt("completions")
        Hub.playQueue("Тест", listOf(a, b), 0)
        Play.until(20_000) { playing(a.id) }
        // the heard count ticks each second of playing, so it may come a second early: keep clear of it
        val waited = Play.until(5_000) { Play.track(a.id).getInt("plays") == plays + 1 }
        // waited is how long the plays counter took to tick. Passing 28 000 minus that puts about
        // 28 s of play behind the tick. heard must still be false then, and must turn true within
        // the next 3.5 s plus 2 s of polling.
        Play.pass(28_000 - waited)
        assertFalse(Play.track(a.id).getBoolean("heard"))
        Play.pass(3_500)
        Play.until(2_000) { Play.track(a.id).getBoolean("heard") }
        Play.until(20_000) { playing(b.id) }
        // When a ends, Hub moves the same queue on to index 1.
        assertEquals(Source.Queue("Тест", listOf(a, b), 1), Hub.state.value.source)
        Play.until(2_000) { Play.track(a.id).getInt("completions") == done + 1 }
    }

    @Test fun nextPrevToggleStop() {
        val (a, b, c) = tracks(110, 106, 103)
        Hub.playQueue("Тест", listOf(a, b, c), 0)
        Play.until(20_000) { playing(a.id) }
        Hub.next(); Play.until(20_000) { playing(b.id) }
        Hub.prev(); Play.until(20_000) { playing(a.id) }
        Play.pass(5_000)
        Hub.prev()   // after 3 s: back to the start of the same track
        Play.until(1_000) { Hub.player.currentPosition < 1_000 }
        assertEquals(a.id, Hub.state.value.track?.id)
        Hub.prevTrack(); Play.until(20_000) { playing(c.id) }   // before the first: the last
        Hub.toggle(); Play.until(1_000) { !Hub.state.value.playing }
        // 300 ms lets the pause settle; the position must then stay exactly the same across 2 s.
        Play.pass(300); val at = Hub.player.currentPosition; Play.pass(2_000)
        assertEquals(at, Hub.player.currentPosition)
        Hub.toggle(); Play.until(5_000) { Hub.state.value.playing }
        Hub.stop()
        assertNull(Hub.state.value.source)
        // Stop also leaves the player idle, not just paused.
        assertEquals(Player.STATE_IDLE, Hub.player.playbackState)
    }

    @Test fun shuffleAndRepeat() {
        val (a, b, c) = tracks(110, 106, 103)
        // The mode is set before the queue starts, yet the start index still plays a first.
        Hub.setQueueMode("shuffle")
        Hub.playQueue("Тест", listOf(a, b, c), 0)
        Play.until(20_000) { playing(a.id) }
        // Each of three next calls must land on a track other than the one just playing.
        repeat(3) {
            val was = Hub.state.value.track!!.id
            Hub.next(); Play.until(20_000) { Hub.state.value.track?.id != was && Hub.state.value.playing }
        }
        Hub.setQueueMode("repeat")
        assertEquals("repeat", Hub.queueMode.value)
        val cur = Hub.state.value.track!!.id
        val done = Play.track(cur).getInt("completions")
        // gen changes when a new item starts, so waiting up to 70 s for it to change catches the
        // end of the current track.
        val g = Hub.gen
        Play.until(70_000) { Hub.gen != g }   // the end: the same track again
        Play.until(20_000) { playing(cur) }
        Play.until(2_000) { Play.track(cur).getInt("completions") == done + 1 }
        val q = Hub.state.value.source as Source.Queue
        // The next index wraps with % 3, so from the last track it returns to the first.
        Hub.next(); Play.until(20_000) { playing(q.tracks[(q.index + 1) % 3].id) }   // by hand: on
        // Choosing repeat a second time switches it off, and queueMode then reports the empty
        // string.
        Hub.setQueueMode("repeat")
        assertEquals("", Hub.queueMode.value)
    }

    @Test fun deadTrackIsSkipped() {
        val (a) = tracks(110)
        // Same metadata, but an id and a source the server cannot serve; Hub has to move on to
        // index 1.
        val dead = a.copy(id = 9999, src = "https://app.example/media/9999.wav")
        Hub.playQueue("Тест", listOf(dead, a), 0)
        Play.until(30_000) { playing(a.id) }
        assertEquals(1, (Hub.state.value.source as Source.Queue).index)
    }

    @Test fun savedTrackPlaysItsLocalFile() {
        val (a) = tracks(112)
        val dir = File(Play.ctx.filesDir, "offline").apply { mkdirs() }
        // Downloads the track with Api's own client into the directory Offline reads.
        File(dir, "112.wav").writeBytes(Api.http.newCall(okhttp3.Request.Builder().url(a.src!!).build()).execute().body!!.bytes())
        // Writes an index entry by hand, linking the file name, the source url and the track JSON.
        File(dir, "index.json").writeText(JSONArray().put(JSONObject().put("file", "112.wav").put("url", a.src)
            .put("track", Play.track(112))).toString())
        // Offline.init reads the index from disk, so the hand-written entry becomes known.
        Offline.init(Play.ctx)
        // The source points to a file that does not exist, so playback can only succeed from the
        // saved copy.
        Hub.playQueue("Офлайн", listOf(a.copy(src = "https://app.example/media/gone.wav")), 0)
        Play.until(20_000) { playing(a.id) }
        assertTrue(Hub.player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith("file:"))
    }

    /** NetRetryPolicy: a load fails for good only on a 4xx other than 408/429; anything else waits longer each time. */
    @Test fun retryPolicy() {
        val p = NetRetryPolicy()
        fun delay(e: IOException, n: Int) = p.getRetryDelayMsFor(LoadErrorInfo(
            LoadEventInfo(0, DataSpec(android.net.Uri.EMPTY), 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, n))
        fun code(c: Int) = HttpDataSource.InvalidResponseCodeException(c, null, null, emptyMap(),
            DataSpec(android.net.Uri.EMPTY), ByteArray(0))
        // A 404 gives TIME_UNSET, meaning no further retries. A 503 on attempt 3 waits 3 000 ms
        // and a 429 on attempt 2 waits 2 000 ms, one second per attempt.
        assertEquals(C.TIME_UNSET, delay(code(404), 1))
        assertEquals(3_000L, delay(code(503), 3))
        assertEquals(2_000L, delay(code(429), 2))
        // A transport error on attempt 25 waits 10 000 ms, not 25 000, so the delay stops growing
        // at 10 s.
        assertEquals(10_000L, delay(HttpDataSource.HttpDataSourceException(DataSpec(android.net.Uri.EMPTY), 2001, 1), 25))
        assertNotEquals(C.TIME_UNSET, delay(IOException("x"), 1))
        // With no minimum retry count, loads are never abandoned by count, only by the 4xx rule.
        assertEquals(Int.MAX_VALUE, p.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
    }
}
