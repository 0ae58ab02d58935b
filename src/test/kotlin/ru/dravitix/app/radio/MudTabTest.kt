package ru.dravitix.app.radio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Play
import ru.dravitix.app.player.Source
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.MudScreen
import ru.dravitix.app.ui.moodColor
import ru.dravitix.app.ui.moodWord

/** The МУД tab against stubs/site: the scale plays a level, 🎲 jumps, the wave and «По кругу». */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h2000dp")
class MudTabTest {
    @get:Rule val compose = createComposeRule()
    @Before fun up() { Play.start(signIn = false); compose.mainClock.autoAdvance = false }
    @After fun down() { Hub.setMoodCycle(false); Play.end() }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(cond: () -> Boolean) = Play.until(20_000) { compose.mainClock.advanceTimeBy(50); cond() }
    private fun mood() = Hub.state.value.source as? Source.Mood
    private fun playing(level: Int) = Hub.state.value.playing && mood()?.level == level

    @Test fun scaleDiceWaveAndCycle() {
        compose.setContent { DravitixTheme { MudScreen() } }
        until { shown("Нажмите ▶") }
        // a tap on the thumb plays the level it stands on; 🎲 jumps at least 20 away; a drag plays another
        compose.onNodeWithContentDescription("Слушать").performClick()
        until { playing(50) && shown("Играет МУД 50") }
        compose.onNodeWithText("🎲 Случайный МУД").performClick()
        until { Hub.state.value.playing && mood()!!.level != 50 }
        val dice = mood()!!.level
        assertTrue("50 → $dice", abs(dice - 50) >= 20)
        compose.onNodeWithContentDescription("Пауза").performTouchInput {
            down(center); moveBy(Offset(if (dice > 50) -150f else 150f, 0f)); up()
        }
        until { Hub.state.value.playing && mood()!!.level != dice }
        // the wave, then «По кругу»: the hint says where the wave goes
        val l = mood()!!.level
        compose.onNodeWithText("🌊 МУД-волна").performClick()
        until { mood()!!.wave && shown("МУД $l → следом ${Hub.waveNext(l, 1).first}") }
        compose.onNodeWithText("По кругу").performClick()
        until { shown("· по кругу") }
        assertTrue(Hub.moodCycle.value)
        // a tap on the thumb of the level playing pauses it (once the thumb has settled there)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription("Пауза").performClick()
        until { !Hub.state.value.playing }
        assertEquals(l, mood()!!.level)
    }

    @Test fun shakePlaysARandomMood() {
        val sm = Play.ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(acc)
        fun jolt(g: Float) = shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f)).build())
        compose.setContent { DravitixTheme { MudScreen() } }
        until { shown("Встряхни свой МУД!") }
        assertTrue(!shown("🎲"))
        Thread.sleep(1_100)   // the first second after the screen shows does not count
        // two strong jolts and a weak one are not a shake; the third strong one is
        jolt(3f); jolt(3f); jolt(2f)
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(null, mood())
        jolt(3f)
        until { Hub.state.value.playing && abs(mood()!!.level - 50) >= 20 }
    }

    @Test fun wordsAndColoursFollowTheScale() {
        assertEquals("Совсем тихо", moodWord(11.9f))
        assertEquals("Спокойно", moodWord(12f))
        assertEquals("Мягко", moodWord(44.9f))
        assertEquals("На полную", moodWord(100f))
        // halfway between the pink stop (0.38) and the orange one (0.72)
        val c = moodColor(0.55f)
        assertEquals((0xEC + 0xFB) / 2f / 255f, c.red, 0.01f)
        assertEquals(Color(0xFD, 0xE0, 0x47), moodColor(1.5f))
    }
}
