/*
 * Drives the author's own cabinet screen against the stub site: hiding a profile, building and
 * reordering albums with a picked cover, and the coin flip for airtime. Each test makes a fresh
 * author through Cab and lays out songs and files inside runBlocking. It then shows AuthorScreen()
 * and checks the outcome both by toast and by polling Author's state.
 */
package ru.dravitix.app.author

import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.BASE
import ru.dravitix.app.ui.AuthorScreen

/** The author's own cabinet (AuthorScreen()): profiles, albums, the coin, against stubs/site. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")
class AuthorHomeTest {
    @get:Rule val compose = screenRule()

    @Before fun setUp() { SiteServer.ensure(); Api.init(Cab.ctx); Author.reset() }

    /**
     * Pairs each album name with whether it has its own cover, fetched fresh from Author on every
     * call so waits can poll it.
     */
    private fun albums() = runBlocking { Author.albums().map { it.name to it.ownCover } }

    @Test fun showAndHideProfile() {
        val h = runBlocking { Cab.newAuthor() }
        compose.show { AuthorScreen() }
        // Tapping the handle toggles the profile between shown and hidden; the second tap undoes
        // the first.
        compose.tap("@$h")
        compose.toast("@$h — скрыт со страницы автора")
        compose.waitUntil(10_000) { Author.profiles.value?.single()?.shown == false }
        compose.tap("@$h")
        compose.waitUntil(10_000) { Author.profiles.value?.single()?.shown == true }
    }

    @Test fun albumsCreateRenameReorderAndCover() {
        val ids = runBlocking {
            val h = Cab.newAuthor()
            (1..3).map { Author.publish(Cab.song(h, "Песня $it"), "", "", false).t.id }.also { Author.setAlbum(it[2], "Гамма") }
        }
        // The cover is a real image downloaded from the stub site into the cache, and it is handed
        // to the screen as the first picker result.
        val png = File(Cab.ctx.cacheDir, "alb.png").apply { writeBytes(Cab.bytes("$BASE/media/104.png")) }
        compose.show(Picks(Uri.fromFile(png))) { AuthorScreen() }
        compose.see("🪙 Монетка"); compose.see("Без альбома · 2")   // all loaded: rows stop moving
        compose.tap("Создать альбом")
        compose.type("Альфа")
        // tapLast picks the song rows in the sheet, not the rows behind it; the button text counts
        // the two songs chosen.
        compose.tapLast("Песня 1"); compose.tapLast("Песня 2"); compose.tap("Создать · 2")
        compose.toast("Альбом «Альфа» создан")
        compose.tap("Переименовать"); compose.type("Бета"); compose.tap("Сохранить")
        compose.toast("Альбом переименован")
        compose.waitUntil(10_000) { albums().any { it.first == "Бета" } }
        compose.tap("⇅ Порядок песен")
        compose.onAllNodesWithContentDescription("Ниже").onFirst().performClick()
        // Moving the album's first song down one place gives it albumPos 2.
        compose.waitUntil(10_000) { Author.mine(ids[0])?.t?.albumPos == 2 }
        compose.tap("Готово")
        compose.tap("Своя обложка"); compose.toast("Обложка альбома обновлена")
        compose.tap("Вернуть обложку первой песни")
        // After reverting, no album has its own cover.
        compose.waitUntil(10_000) { albums().none { it.second } }
        compose.tap("⇅ Порядок альбомов")
        compose.onAllNodesWithContentDescription("Ниже").onFirst().performClick()
        // Moving the first album down leaves Бета ahead of Гамма.
        compose.waitUntil(10_000) { albums().map { it.first } == listOf("Бета", "Гамма") }
    }

    @Test fun flipTheCoinForAirtime() {
        runBlocking {
            val h = Cab.newAuthor()
            val id = Author.publish(Cab.song(h, "На эфир"), "", "", false).t.id
            Author.uploadFile(Cab.ctx, id, Cab.wav(3), false)
        }
        compose.show { AuthorScreen() }
        compose.tap("Бросить монетку")
        compose.tapLast("На эфир")
        // The flip is random, so either the heads toast or the first tails toast passes.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast().orEmpty().let { it.startsWith("Орёл! «На эфир» в гарантированном эфире до ") || it == "Решка. В копилке 1 из 30 — приходите завтра" } }
        compose.see("Следующий бросок через", sub = true)
    }
}
