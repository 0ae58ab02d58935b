/*
 * Runs the app's start-up sync against SiteServer. Two tracks are saved offline, an account turns
 * offline off for one of them through the API, and MainActivity is launched. The test then polls
 * Robolectric's latest toast until the removal message appears, and checks that only the other
 * track is still saved and that saving the barred track again fails. The flag is switched back in
 * finally, so later tests can still save track 103.
 */
package ru.dravitix.app.offline

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Offline
import ru.dravitix.app.ui.MainActivity

/** The app's start syncs the saved songs: one its author barred from offline goes, and a toast says so. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class OfflineStartTest {
    // effects run on the main thread, as in the app
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Sends a PUT with the JSON body {"offline": v}. runBlocking returns only after the server has
     * answered, so the new flag is in place for the next step.
     */
    private fun setOffline(id: Int, v: Boolean) = runBlocking {
        Api.call("/api/tracks/$id/offline", "PUT", Api.json(JSONObject().put("offline", v)))
    }

    @Test fun atStartATrackTheAuthorBarredIsRemoved() {
        SiteServer.ensure()
        // The saved map of Offline lasts across tests, so it is emptied first; after this the two
        // songs saved below are the only content.
        runBlocking { Offline.remove(Offline.saved.value.keys) }
        // Returns 0 while both tracks still allow offline; the same call returns 1 for the barred
        // track further down, so the number counts songs left unsaved.
        assertEquals(0, runBlocking { Offline.save(listOf(Api.track(103), Api.track(106))) })
        runBlocking { Session.emailStart("lisa@mail.example"); Session.exchange(SiteServer.mailCode("lisa@mail.example")) }
        setOffline(103, false)
        try {
            ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext<Application>(), MainActivity::class.java)).use {
                val msg = "Из офлайна убрано: 1 — автор снял песню или запретил офлайн"
                var n = 0
                // Gives up after 121 rounds of waitForIdle plus 80 ms of sleep, close to ten
                // seconds. waitForIdle lets the start-up effects run on the main dispatcher.
                while (ShadowToast.getTextOfLatestToast() != msg) { if (n++ > 120) fail("нет тоста"); ui.waitForIdle(); Thread.sleep(80) }
                // Only 106 is left because the start-up sync removed 103.
                assertEquals(setOf(106), Offline.saved.value.keys)
                // a barred track is not saved again
                assertEquals(1, runBlocking { Offline.save(listOf(Api.track(103))) })
            }
        } finally { setOffline(103, true) }
    }
}
