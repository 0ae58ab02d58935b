/*
 * Checks that starting a queue through Hub launches PlaybackService, that the service's media
 * session wraps Hub.sessionPlayer, and that removing the task keeps music going while playing but
 * clears the source and stops the service once paused. Robolectric builds the service from the
 * very intent Hub started, and the lifecycle runs in create, start, task-removed, destroy order.
 */
package ru.dravitix.app.shell

import android.app.Application
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Play
import ru.dravitix.app.player.PlaybackService

/** Background playback: starting a track starts PlaybackService, whose session plays Hub's player. */
@RunWith(AndroidJUnit4::class)
class PlaybackServiceTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun up() = Play.start(signIn = false)
    @After fun down() = Play.end()

    @Test fun serviceRunsWhilePlayingAndStopsWithTheTaskWhenPaused() {
        // The track is fetched first, then the queue starts at index 0, and that start is what
        // must record a service start on the application.
        Hub.playQueue("Тест", listOf(runBlocking { Api.track(110) }), 0)
        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component?.className)
        // The service is built from the captured intent, so it sees exactly what Hub sent;
        // startCommand(0, 1) passes no flags and start id 1.
        val svc = Robolectric.buildService(PlaybackService::class.java, started).create().startCommand(0, 1)
        val session = svc.get().onGetSession(MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            "test", 0, 0, 0, 0, false, android.os.Bundle.EMPTY))!!
        assertSame(Hub.sessionPlayer, session.player)
        // Waiting until playing is reported makes the first onTaskRemoved hit the still-playing
        // case.
        Play.until(20_000) { Hub.state.value.playing }
        // swiped away from the recent apps while playing: the music goes on
        svc.get().onTaskRemoved(null)
        assertTrue(Hub.state.value.source != null)
        Hub.player.pause()
        Play.until(2_000) { !Hub.state.value.playing }
        svc.get().onTaskRemoved(null)
        assertEquals(null, Hub.state.value.source)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        svc.destroy()
    }
}
