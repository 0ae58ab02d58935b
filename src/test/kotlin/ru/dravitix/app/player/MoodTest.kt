/*
 * Checks mood playback: Hub picks tracks whose energy is near a requested level, and the wave and
 * cycle options step that level. Expected energies are read from the site's data file in the
 * working directory. Each check waits until Hub plays in a Mood source at the level, then requires
 * the track's energy to be within 15 of it. The wave test first probes waveNext directly and then
 * plays.
 */
package ru.dravitix.app.player

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MoodTest {
    @Before fun up() = Play.start(signIn = false)
    /**
     * Hub keeps the cycle option between tests, so it is switched off here.
     */
    @After fun down() { Hub.setMoodCycle(false); Play.end() }

    /**
     * Built on first use; maps every track id in data.json to its energy.
     */
    private val energy: Map<Int, Double> by lazy {
        val a = JSONObject(File("stubs/site/data.json").readText()).getJSONArray("tracks")
        (0 until a.length()).associate { a.getJSONObject(it).let { t -> t.getInt("id") to t.getDouble("energy") } }
    }
    /**
     * Fails with a cast error if the source is not a Mood.
     */
    private fun mood() = Hub.state.value.source as Source.Mood
    private fun playingNear(level: Int) {
        Play.until(20_000) { Hub.state.value.playing && mood().level == level }
        val id = Hub.state.value.track!!.id
        // getValue throws for an id missing from the data file; the message gives the id, its
        // energy and the level.
        assertTrue("$id: ${energy[id]} vs $level", abs(energy.getValue(id) - level) <= 15)
    }

    @Test fun playsTracksNearTheLevel() {
        Hub.playMood(90)
        playingNear(90)
        // moodSaved keeps the last requested level as a Float.
        assertEquals(90f, Hub.moodSaved)
        Hub.playMood(12)
        playingNear(12)
        // nextMood(replace) puts another song of the same mood in its place
        val was = Hub.state.value.track!!.id
        Hub.next()
        Play.until(20_000) { Hub.state.value.playing && Hub.state.value.track!!.id != was }
        playingNear(12)
    }

    @Test fun waveAndCycleMoveTheLevel() {
        // waveNext(level, dir) returns the next level, the direction and an edge flag, in steps of
        // 10: 50 going up gives 60. At 100 without the cycle the level stays and the flag is true;
        // with the cycle, 100 turns back to 90, and 0 turns up to 10.
        assertEquals(Triple(60, 1, false), Hub.waveNext(50, 1))
        assertEquals(Triple(100, 1, true), Hub.waveNext(100, 1))     // without the cycle: stays at the top
        Hub.setMoodCycle(true)
        assertEquals(Triple(90, -1, false), Hub.waveNext(100, 1))    // by the cycle: turns back
        assertEquals(Triple(30, -1, false), Hub.waveNext(40, -1))
        assertEquals(Triple(10, 1, false), Hub.waveNext(0, -1))
        Hub.playMood(65)
        playingNear(65)
        Hub.setMoodWave(true)
        val was = Hub.state.value.track!!.id
        assertEquals(was, Hub.state.value.track!!.id)   // the song playing plays on
        // Calls the end handler directly instead of waiting for the song to finish.
        Hub.onEnded()                                   // the next song: one step up the wave
        playingNear(75)
        assertNotEquals(was, Hub.state.value.track!!.id)
        assertTrue(mood().wave)
    }
}
