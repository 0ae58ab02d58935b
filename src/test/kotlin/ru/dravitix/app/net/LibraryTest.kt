/*
 * Loads the catalogue for a fresh account and checks its size, its ordering and the liked and
 * heard sets. A like and a heard event are sent, and a forced reload must then report them in
 * Library.liked and Library.heard.
 */
package ru.dravitix.app.net

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @Test fun loadsTheCatalogWithLikedAndHeard() = runBlocking {
        SiteServer.ensure()
        Api.init(ApplicationProvider.getApplicationContext())
        val email = "cat-${System.nanoTime()}@ex.example"
        Session.emailStart(email); Session.exchange(SiteServer.mailCode(email))
        val first = Library.catalog(force = true)
        // Twelve tracks, ordered newest first: createdAt never increases between neighbours.
        assertEquals(12, first.size)
        assertTrue(first.zipWithNext().all { (a, b) -> a.createdAt >= b.createdAt })
        Library.vote(first[0].id)
        Api.post("/api/tracks/${first[1].id}/heard")
        // force = true reloads, so the sets below reflect the like and the heard event just sent.
        Library.catalog(force = true)
        assertEquals(setOf(first[0].id), Library.liked.value)
        assertEquals(setOf(first[1].id), Library.heard.value)
    }
}
