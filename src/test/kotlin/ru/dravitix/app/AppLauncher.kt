package ru.dravitix.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.player.PacedAudioTrack
import ru.dravitix.app.ui.MainActivity

/**
 * Starts the app in its host — MainActivity (application DravitixApp) under Robolectric against
 * stubs/site, started here if nothing answers — optionally opened by a link (-Dlink=dravitix://auth?code=…
 * or a site URL such as https://dravitix.ru/t/101). It lets the app settle, prints the text on screen
 * (the Compose semantics tree) and writes the window to target/app-screen.png. FromStartTest inherits it; run alone:
 *   mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dlink=…
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the density alone: with a width/height qualifier a dialog holding a text field never settles (Robolectric
// issue 8460); PacedAudioTrack: the audio output follows the clock, so a song lasts as long as it is
@Config(qualifiers = "xhdpi", shadows = [HostExtractor::class, PacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util"])
open class AppLauncher {
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)

    @Test fun launch() {
        SiteServer.ensure()
        HostExtractor.codecs()   // the clip maker's audio under the host
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).setData(link?.let(Uri::parse))).use {
            // the site's replies arrive on other threads; the app's clock moves 5 s
            repeat(50) { ui.waitForIdle(); Thread.sleep(60); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
            ui.waitForIdle()
            println("── link: ${link ?: "(none)"}")
            ShadowToast.getTextOfLatestToast()?.let { println("── toast: $it") }
            println(ui.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            val png = File("target/app-screen.png")
            it.onActivity { a ->
                val v = a.window.decorView
                val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }
                png.outputStream().use { o -> shot.compress(Bitmap.CompressFormat.PNG, 100, o) }
            }
            println("── screenshot: ${png.absolutePath}")
        }
    }
}
