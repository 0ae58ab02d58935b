/*
 * Drives Session's sign-in flows end to end against the stub site. Each test signs in with an
 * address made unique by System.nanoTime(), then checks Session.me, Session.known or the
 * LoginError text the server sends back. setUp makes sure the stub site answers, builds a fresh
 * Api client for the app context and refreshes the session, so each test starts from whatever the
 * stored cookies hold. Sign-in by mail is emailStart, then exchange with the code read back from
 * the site's mail file, and the two must run in that order.
 */
package ru.dravitix.app.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api

@RunWith(AndroidJUnit4::class)
class SessionTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        SiteServer.ensure()
        Api.init(ctx)
        runBlocking { Session.refresh() }
    }

    /**
     * mailCode reads the last line of this address's mail file, so it must run after emailStart
     * has mailed the link; the unique address keeps other tests' codes out of that file.
     */
    private fun signIn(email: String) = runBlocking {
        Session.emailStart(email)
        Session.exchange(SiteServer.mailCode(email))
    }

    /**
     * Returns the message of the LoginError that the block throws. A block that throws nothing, or
     * throws another type, fails the test at the cast.
     */
    private fun loginError(block: suspend () -> Unit): String =
        runCatching { runBlocking { block() } }.exceptionOrNull().let { (it as LoginError).message!! }

    @Test fun signInByEmail() {
        val email = "mail-${System.nanoTime()}@ex.example"
        signIn(email)
        val me = Session.me.value
        assertEquals(email, me?.email)
        assertEquals(email.substringBefore('@'), me?.name)
        assertTrue(Session.known.value)
    }

    @Test fun usedWrongAndEmptyAreRefusedWithTheServersText() {
        val email = "used-${System.nanoTime()}@ex.example"
        signIn(email)
        // This is the code signIn has already exchanged, so exchanging it again must be refused.
        val code = SiteServer.mailCode(email)
        assertEquals("По этой ссылке уже вошли", loginError { Session.exchange(code) })
        assertEquals("Ссылка недействительна — запросите новую", loginError { Session.exchange("nope") })
        assertEquals("Укажите адрес почты", loginError { Session.emailStart("") })
    }

    @Test fun signInWithYandex() {
        val sdk = YandexAuthSdk.create(YandexAuthOptions(ctx))
        val result = sdk.contract.getSynchronousResult(ctx, YandexAuthLoginOptions())!!.value as YandexAuthResult.Success
        runBlocking { Session.yandex(result.token.value) }
        assertNotNull(Session.me.value)
    }

    @Test fun staysSignedInAcrossRestart() {
        val email = "restart-${System.nanoTime()}@ex.example"
        signIn(email)
        Api.init(ctx)   // a new client: only the stored cookies carry the session
        runBlocking { Session.refresh() }
        assertEquals(email, Session.me.value?.email)
    }

    @Test fun signOut() {
        signIn("out-${System.nanoTime()}@ex.example")
        runBlocking { Session.logout() }
        assertNull(Session.me.value)
        // Refreshing after logout checks that the server no longer keeps the session, not just
        // that the local state was cleared.
        runBlocking { Session.refresh() }
        assertNull(Session.me.value)
    }
}
