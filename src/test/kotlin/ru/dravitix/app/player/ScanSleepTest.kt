/*
 * Drives the shared player through the scanner and the sleep timer, with Play.start and Play.end
 * bracketing each test and Play.until and Play.pass moving time on. Each check is made against the
 * counters the site keeps per track.
 */
package ru.dravitix.app.player

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.net.Api

@RunWith(AndroidJUnit4::class)
class ScanSleepTest {
    @Before fun up() = Play.start()
    @After fun down() = Play.end()

    @Test fun scannerPlaysHooks() {
        val ts = runBlocking { listOf(Api.track(110), Api.track(106), Api.track(103)) }
        // The counter is read before playing, so the later checks compare against it instead of a
        // fixed number.
        val shown = Play.track(110).optInt("scan_shown")
        Hub.playScan(ts)
        Play.until(20_000) { Hub.state.value.playing }
        assertTrue(Hub.player.currentPosition >= 6_000)           // from the hook (hook_s 6)
        Play.pass(2_000)
        // After 2 s on the hook nothing has been reported yet, but within the next 3.5 s exactly
        // one shown report arrives.
        assertEquals(shown, Play.track(110).optInt("scan_shown"))
        Play.pass(1_500)
        Play.until(2_000) { Play.track(110).optInt("scan_shown") == shown + 1 }
        // Without any tap, the scanner moves on by itself to the second track, 106.
        Play.until(15_000) { Hub.state.value.track?.id == 106 && Hub.state.value.playing }
        assertEquals(1, (Hub.state.value.source as Source.Scan).index)
        // «listen in full»: from the start, as a queue, reported as full + play
        val full = Play.track(106).optInt("scan_full"); val plays = Play.track(106).getInt("plays")
        // Turns the scan into a queue named «Сканер» over the same three tracks, keeping position
        // 1.
        Hub.listenFull()
        assertEquals(Source.Queue("Сканер", ts, 1), Hub.state.value.source)
        // The track restarts near zero instead of staying at the 6 s hook.
        Play.until(2_000) { Hub.player.currentPosition < 1_000 }
        Play.until(5_000) { Play.track(106).optInt("scan_full") == full + 1 && Play.track(106).getInt("plays") == plays + 1 }
        // 13 s later the track is still 106, so the queue does not skip on the way the scanner
        // did.
        Play.pass(13_000)
        assertEquals(106, Hub.state.value.track?.id)
    }

    @Test fun sleepTimerStopsPlayback() {
        val t = runBlocking { Api.track(112) }
        Hub.playQueue("Тест", listOf(t), 0)
        Play.until(20_000) { Hub.state.value.playing }
        Hub.sleepIn(1)
        assertTrue(Hub.sleepUntil.value > System.currentTimeMillis())
        // sleepIn(1) is one minute: playback is still running at 59 s and has stopped by 60.5 s.
        Play.pass(59_000)
        assertTrue(Hub.player.isPlaying)
        Play.pass(1_500)
        assertFalse(Hub.player.isPlaying)
        // Stopping also clears the source and resets sleepUntil to 0.
        assertNull(Hub.state.value.source)
        assertEquals(0L, Hub.sleepUntil.value)
    }
}
