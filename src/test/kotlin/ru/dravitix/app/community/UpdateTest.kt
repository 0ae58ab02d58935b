/*
 * Drives the self-update flow with UpdateHost composed against the site. AppUpdate.check asks the
 * site, limited by the "at" time in the app_update prefs, and sets AppUpdate.offer unless
 * "later_at" holds it back. SelfUpdate.step then follows the download, the install-permission
 * request and the installer session. Results from the package installer reach the step through
 * InstallReceiver broadcasts.
 */
package ru.dravitix.app.community

import android.content.Context
import android.content.Intent
import java.io.File
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.dravitix.app.SiteServer
import ru.dravitix.app.ui.AppUpdate
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.InstallReceiver
import ru.dravitix.app.ui.SelfUpdate
import ru.dravitix.app.ui.UpStep
import ru.dravitix.app.ui.UpdateHost

/** The app's self-update against stubs/site: the offer, «Позже», the download and the installer. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val compose = createComposeRule(Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Resets the shared step and offer so that nothing from an earlier test leaks in.
     */
    @Before fun setUp() { SiteServer.ensure(); SelfUpdate.step.value = null; AppUpdate.offer.value = null }

    private fun shows(text: String) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun prefs() = ctx.getSharedPreferences("app_update", 0)

    @Test fun laterQuietsTheOfferFor12Hours() {
        compose.setContent { DravitixTheme { UpdateHost() } }
        // true here means the site was asked and a newer version came back.
        assertEquals(true, runBlocking { AppUpdate.check(ctx) })
        shows("Вышла версия 2.0.38")
        compose.onNodeWithText("Позже").performClick()
        compose.waitForIdle()
        assertNull(AppUpdate.offer.value)
        // within 10 minutes the site is not asked again
        assertNull(runBlocking { AppUpdate.check(ctx) })
        // asked again: still newer, but «Позже» keeps it quiet
        prefs().edit().putLong("at", 0).apply()
        assertEquals(true, runBlocking { AppUpdate.check(ctx) })
        // The check asked the site and found the newer version, but "later_at" holds the offer
        // back.
        assertNull(AppUpdate.offer.value)
        // 12 hours later it is offered again
        prefs().edit().putLong("at", 0).putLong("later_at", System.currentTimeMillis() - 12 * 3600_000L - 1).apply()
        runBlocking { AppUpdate.check(ctx) }
        assertTrue(AppUpdate.offer.value != null)
    }

    @Test fun updateDownloadsAndHandsTheApkToTheInstaller() {
        val pm = shadowOf(ctx.packageManager)
        // With install permission denied, the flow must ask for it first.
        pm.setCanRequestPackageInstalls(false)
        compose.setContent { DravitixTheme { UpdateHost() } }
        runBlocking { AppUpdate.check(ctx, true) }
        // The offer's size is compared below with the downloaded file.
        val size = AppUpdate.offer.value!!.getLong("size")
        shows("Скачается прямо здесь")
        compose.onNodeWithText("Обновить").performClick()
        // first Android's permission to install from this source
        shows("Разрешите обновление")
        compose.onNodeWithText("Разрешить и продолжить").performClick()
        // The first tap opens the system screen for unknown app sources, which Robolectric records
        // instead of showing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx as android.app.Application).nextStartedActivity.action)
        // With permission granted, the second tap goes on to the download and an installer
        // session.
        pm.setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Разрешить и продолжить").performClick()
        val pi = ctx.packageManager.packageInstaller
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); pi.allSessions.isNotEmpty() }
        val session = pi.allSessions.single()
        assertEquals(ctx.packageName, session.appPackageName)
        // The downloaded APK is exactly the size the offer gave.
        assertEquals(size, File(ctx.cacheDir, "update/update.apk").length())
        // the installer's answer comes to InstallReceiver (the host's own answer carries no status: a failure)
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); SelfUpdate.step.value is UpStep.Failed }
        // Sends InstallReceiver a broadcast carrying the given installer status and the message
        // "нет места".
        fun answer(status: Int) = ctx.sendBroadcast(Intent(ctx, InstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места"))
        answer(PackageInstaller.STATUS_FAILURE_STORAGE); ShadowLooper.idleMainLooper()
        // A storage failure becomes a Russian lead-in followed by the installer's message.
        assertEquals(UpStep.Failed("Не хватает места на телефоне. нет места"), SelfUpdate.step.value)
        answer(PackageInstaller.STATUS_SUCCESS); ShadowLooper.idleMainLooper()
        // Success clears the step.
        assertNull(SelfUpdate.step.value)
    }
}
