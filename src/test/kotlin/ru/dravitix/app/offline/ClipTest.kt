package ru.dravitix.app.offline

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.HostExtractor
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.ClipScreen
import ru.dravitix.app.ui.DravitixTheme

/**
 * The clip maker on the host: the site's events, the download, the audio (WAV demuxed by
 * [HostExtractor], decoded and encoded by Robolectric's codecs) run; the video frames can't, as
 * MediaCodec.createInputSurface is native and has no shadow, so the build stops there.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp", shadows = [HostExtractor::class])
class ClipTest {
    // a standard test dispatcher runs the screen's coroutines on the test thread, as the main thread would
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        SiteServer.ensure()
        HostExtractor.codecs()
    }

    private fun shown(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun events(id: Int) = runBlocking { Api.call("/api/tracks/$id") }.let { it.optInt("clip_start") to it.optInt("clip_done") }

    @Test fun hookClipWithLyricsRunsUpToTheVideoFrames() {
        val (start, done) = events(107)
        compose.setContent { DravitixTheme { ClipScreen(107) } }
        shown("Слова песни поверх")
        compose.onNodeWithText("Хук 15 с").performClick()
        compose.onNodeWithText("Собрать клип").performClick()
        shown("Собираю клип… 0%")
        compose.waitUntil(60_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Не получилось") == true }
        assertTrue(ShadowToast.getTextOfLatestToast(), "createInputSurface" in ShadowToast.getTextOfLatestToast())
        shown("Собрать клип")
        assertEquals(start + 1 to done, events(107))
        assertTrue(File(ctx.cacheDir, "clip/a_107").length() > 1000)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(n.any { it.extras.getString("android.title") == "Клип: Туман над полем" })
    }
}
