package ru.dravitix.app.player

import android.content.Context
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api

/** What the player tests share: a fresh Hub on the stand-in site, and time that passes. */
object Play {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** DravitixApp (the tests' application) has built Api and Hub for this test. */
    fun start(signIn: Boolean = true) {
        SiteServer.ensure()
        if (signIn) runBlocking {
            val e = "play-${System.nanoTime()}@ex.example"
            Session.emailStart(e); Session.exchange(SiteServer.mailCode(e))
        }
    }

    fun end() {
        Hub.stop()
        Hub.scope.coroutineContext.cancelChildren()
        Hub.player.release()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Advances the fake clock in [stepMs] steps (with real time for the player's threads) until [cond]; fails after [maxMs].
     * While the player buffers, the fake clock keeps the real one's pace: a slow machine's network gets its time.
     */
    fun until(maxMs: Long, stepMs: Long = 50, sleepMs: Long = 4, cond: () -> Boolean): Long {
        var t = 0L
        while (!cond()) {
            if (t > maxMs) fail("не дождались за $maxMs мс")
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(if (Hub.player.playbackState == Player.STATE_BUFFERING) stepMs else sleepMs)
            t += stepMs
        }
        return t
    }

    fun pass(ms: Long, stepMs: Long = 50) { var t = 0L; until(ms + stepMs) { (t >= ms).also { t += stepMs } } }

    fun track(id: Int): JSONObject = runBlocking { Api.call("/api/tracks/$id") }
}
