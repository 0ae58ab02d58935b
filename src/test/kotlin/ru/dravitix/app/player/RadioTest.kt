package ru.dravitix.app.player

import android.os.SystemClock
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.RadioNow

@RunWith(AndroidJUnit4::class)
class RadioTest {
    @Before fun up() = Play.start(signIn = false)
    @After fun down() = Play.end()

    private fun now(): RadioNow = runBlocking { Api.radioNow() }

    /** Tunes in; the player starts where the broadcast was when it asked /now (its snapshot in the state). */
    private fun tuneIn() {
        val n = now()
        Hub.playRadio(0)   // the shared broadcast (the Радио tab's tuner may have left another radio)
        Play.until(20_000) { Hub.state.value.playing }
        val r = Hub.state.value.radio!!
        assertEquals(r.track.id, Hub.state.value.track!!.id)
        assertTrue(r.seq - n.seq in 0..1 && (r.seq > n.seq || r.offset >= n.offset))
        atSnapshot()
    }

    private fun atSnapshot() = Hub.state.value.radio!!.let { r ->
        assertTrue("${Hub.player.currentPosition} vs ${r.offset}", abs(Hub.player.currentPosition - r.offset * 1000) < 1_500)
    }

    @Test fun tunesInAndCountsListeners() {
        tuneIn()
        Play.until(5_000) { (Hub.state.value.radio?.listeners ?: 0) > 0 }
        val mine = Hub.state.value.radio!!.listeners
        // pause: a beat that says «left»; play: «listening» again. The player runs on the fake
        // clock, the broadcast on the real one: from the start, so the track lasts the next 30 s
        Hub.player.pause()
        Play.until(5_000) { now().listeners == mine - 1 }
        Hub.player.seekTo(0); Hub.player.play()
        Play.until(5_000) { now().listeners == mine }
        // another listener joins: the server counts them, the player shows it with its next heartbeat
        runBlocking { Api.post("/api/radio/hb", JSONObject().put("sid", "other-${System.nanoTime()}").put("radio", 0).put("listening", true)) }
        assertEquals(mine + 1, now().listeners)
        Play.pass(25_000)
        assertEquals(mine, Hub.state.value.radio!!.listeners)
        Play.until(6_000) { Hub.state.value.radio!!.listeners == mine + 1 }
        Hub.toggle()
        Play.until(5_000) { now().listeners == mine }
    }

    @Test fun rejoinsAndOffersNoSeekOnAir() {
        Play.pass(16_000)   // the fake clock starts at 0 each test: let it pass the 15 s of buffering
        tuneIn()
        val p = Hub.sessionPlayer
        assertFalse(p.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
        assertFalse(p.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        val g = Hub.gen
        p.seekToNext(); p.seekToPrevious()
        assertEquals(g, Hub.gen)
        // fell 5 s behind after more than 15 s of buffering → back to where the broadcast is
        val pos = Hub.player.currentPosition
        Hub.player.seekTo(if (pos > 6_000) pos - 5_000 else pos + 5_000)
        Hub.bufferingSince = SystemClock.elapsedRealtime() - 16_000
        val old = Hub.state.value.radio!!.at
        HubInit1().onPlaybackStateChanged(Player.STATE_READY)
        Play.until(5_000, stepMs = 10) { Hub.state.value.radio!!.at != old }
        atSnapshot()
        // play on a paused broadcast tunes in anew
        Hub.player.pause(); Play.pass(100)
        p.play()
        assertEquals(g + 1, Hub.gen)
        Play.until(20_000) { Hub.state.value.playing }
    }
}
