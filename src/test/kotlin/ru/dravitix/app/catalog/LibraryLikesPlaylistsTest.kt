/*
 * Calls Library directly, with no UI, against the stub site to check likes and playlists for a
 * fresh signed-in account in each test. Likes are compared with the vote counts Library reports
 * after each toggle. Playlists are checked through Library.playlists and loadPlaylists after each
 * change.
 */
package ru.dravitix.app.catalog

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library

@RunWith(AndroidJUnit4::class)
class LibraryLikesPlaylistsTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * A nanoTime-suffixed address gives each test an account with no likes or playlists yet.
     */
    @Before fun signIn() = runBlocking {
        SiteServer.ensure(); Api.init(ctx)
        val e = "lib-${System.nanoTime()}@ex.example"
        Session.emailStart(e); Session.exchange(SiteServer.mailCode(e))
    }

    @Test fun likeAndUnlikeFollowTheServer() = runBlocking {
        val t = Library.catalog(force = true).first { it.id == 105 }
        Library.toggleLike(ctx, t)
        assertTrue(105 in Library.liked.value)
        // Library.track must show the count one higher, and a forced catalog reload must mark the
        // song as voted.
        assertEquals(t.votes + 1, Library.track(105)!!.votes)
        assertTrue(Library.catalog(force = true).first { it.id == 105 }.voted)
        // The unlike is given the refreshed track from Library.track rather than the earlier copy
        // t.
        Library.toggleLike(ctx, Library.track(105)!!)
        assertTrue(105 !in Library.liked.value)
        assertEquals(t.votes, Library.track(105)!!.votes)
        // signed out the site refuses: the set stays and the reason is shown
        Session.logout()
        Library.toggleLike(ctx, t)
        assertTrue(105 !in Library.liked.value)
        assertEquals("Нужно войти", ShadowToast.getTextOfLatestToast())
    }

    @Test fun playlistsCreateRenameAddRemoveDelete() = runBlocking {
        val id = Library.createPlaylist("Дорога")
        // Adding 101 twice stores it once, so the list stays 101, 107 in the order they were
        // added.
        Library.addTo(id, 101); Library.addTo(id, 107); Library.addTo(id, 101)
        Library.renamePlaylist(id, "В дорогу")
        var p = Library.playlists.value.single()
        assertEquals("В дорогу" to listOf(101, 107), p.name to p.trackIds)
        assertEquals(setOf(101, 107), p.okIds)
        Library.removeFrom(id, 101)
        assertEquals(listOf(107), Library.playlists.value.single().trackIds)
        Library.deletePlaylist(id)
        // After deletion a fresh load returns no playlists.
        assertEquals(emptyList<Any>(), Library.loadPlaylists())
        // A blank name fails with «Назовите плейлист» instead of creating a playlist.
        val err = runCatching { Library.createPlaylist("  ") }.exceptionOrNull()
        assertEquals("Назовите плейлист", err?.message)
    }
}
