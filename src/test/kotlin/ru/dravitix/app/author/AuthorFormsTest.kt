/*
 * Drives the author forms as Compose screens against the stub site, and checks both what each
 * screen shows or toasts and what Author or Api report afterwards. setUp readies the stub site, a
 * fresh Api client, Author's cached state and an empty Nav stack, so no test sees another test's
 * screens or data. Test data is laid out first through Cab inside runBlocking, then the screen is
 * shown and driven by its visible texts. Every wait is capped at ten seconds.
 */
package ru.dravitix.app.author

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.ui.AbTestScreen
import ru.dravitix.app.ui.BecomeAuthorScreen
import ru.dravitix.app.ui.Cabinet
import ru.dravitix.app.ui.EditLyricsScreen
import ru.dravitix.app.ui.EditTextScreen
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.PublishScreen
import ru.dravitix.app.ui.Screen

/** Become an author, publish, lyrics, about/description texts and the A/B test, as the shell opens them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h3000dp")
class AuthorFormsTest {
    @get:Rule val compose = screenRule()

    @Before fun setUp() { SiteServer.ensure(); Api.init(Cab.ctx); Author.reset(); Nav.clear() }

    /**
     * Reads the text of the first node that contains the code prefix, which is the code the screen
     * shows. It throws while no such node exists.
     */
    private fun shownCode(): String = compose.onNode(hasText("DRV-", substring = true)).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text
    /**
     * Sets the stub profile's about text for handle h; verification looks for the code there.
     */
    private fun about(h: String, text: String) = runBlocking { Cab.standin("/_standin/suno/profiles/$h", JSONObject().put("about", text)) }

    @Test fun becomeAuthorWithTheCodeInAbout() {
        val h = "nb${System.nanoTime()}"
        runBlocking { Cab.signIn("$h@ex.example"); Cab.standin("/_standin/suno/profiles/$h", JSONObject().put("name", "Новенький")) }
        Cabinet.view.value = "listener"
        compose.show { BecomeAuthorScreen() }
        compose.type("https://suno.com/@$h"); compose.tap("Получить код")
        compose.see("DRV-", sub = true)
        // The about text does not hold the code yet, so checking fails with the not-found message.
        compose.tap("Проверить"); compose.see("Код не найден в About", sub = true)
        val old = shownCode()
        // Ages the shown code by 1801 seconds on the stub site. The next check then reports the
        // code as expired, even though the about text now holds it.
        runBlocking { Cab.standin("/_standin/verify/$old/age", JSONObject().put("seconds", 1801), "POST") }
        about(h, old)
        compose.tap("Проверить"); compose.see("Код истёк — возьмите новый")
        compose.tap("Другой профиль"); compose.tap("Получить код")
        // The new code replaces the old one only after the request returns, so the wait polls
        // until the shown text differs. runCatching turns a missing node into false.
        compose.waitUntil(10_000) { runCatching { shownCode() != old }.getOrDefault(false) }
        // The code is accepted even when it sits among other words in the about text.
        about(h, "Пишу песни. ${shownCode()}")
        compose.tap("Проверить")
        compose.toast("Профиль подтверждён — добро пожаловать в авторы!")
        // A successful check switches Cabinet.view from listener to author and makes h the only
        // profile.
        assertEquals("author", Cabinet.view.value)
        assertEquals(listOf(h), Author.profiles.value!!.map { it.handle })
    }

    @Test fun publishFromALinkWithForeignSources() {
        // s101 is passed as a foreign source of the cover, which makes publishing ask for consent;
        // the own song has no sources.
        val (own, cover) = runBlocking { val h = Cab.newAuthor(); Cab.song(h, "Своя") to Cab.song(h, "Кавер", "s101") }
        compose.show { PublishScreen() }
        compose.type(cover); compose.tap("Рок")
        compose.tap("Это моя песня, у меня есть права её публиковать"); compose.tap("Опубликовать")
        // The first attempt is refused and lists the foreign source with its title and handle.
        compose.see("• «Солнце над заливом» — @lisa_sun")
        compose.tap("Автор оригинала разрешил"); compose.tap("Опубликовать")
        compose.toast("Песня добавлена — загрузите её файл")
        // A successful publish pushes Screen.MyTrack for the new track onto Nav, which is where
        // its id is read.
        val id = (Nav.stack.value.last() as Screen.MyTrack).id
        assertEquals("Кавер" to "Рок", Author.mine(id)!!.t.let { it.title to it.genre })
        // Publishing the own link from the same screen brings Author.tracks up to two.
        compose.type(own); compose.tap("Опубликовать")
        compose.waitUntil(10_000) { Author.tracks.value?.size == 2 }
    }

    @Test fun aConsentGivenForOneLinkIsNotSentForTheNextLink() {
        val (first, next) = runBlocking { val h = Cab.newAuthor(); Cab.song(h, "Кавер", "s101") to Cab.song(h, "Другой кавер", "s104") }
        compose.show { PublishScreen() }
        compose.type(first); compose.tap("Это моя песня, у меня есть права её публиковать"); compose.tap("Опубликовать")
        compose.see("• «Солнце над заливом» — @lisa_sun"); compose.tap("Автор оригинала разрешил")
        // The consent ticked for the first link must not carry over, so the next link is refused
        // again and lists its own source.
        compose.type(next); compose.tap("Опубликовать")
        compose.see("• «Бас в груди» — @markbeat")
    }

    @Test fun editLyricsAboutAndDescription() {
        // Every Cab.song carries the same two lyric lines, which the editor must show before any
        // edit.
        val id = runBlocking { val h = Cab.newAuthor(); Author.publish(Cab.song(h, "Текст"), "", "", false).t.id }
        compose.show { EditLyricsScreen(id) }
        compose.see("Раз строка\nДва строка")
        compose.type("[Chorus]\nНовая строка"); compose.tap("Сохранить")
        compose.toast("Текст сохранён")
        assertEquals("[Chorus]\nНовая строка", runBlocking { Author.lyrics(id) })
    }

    @Test fun editAboutAndTrackDescription() {
        val id = runBlocking { val h = Cab.newAuthor(); Author.publish(Cab.song(h, "Описание"), "", "", false).t.id }
        // Holding kind in state lets the same composition switch EditTextScreen from track
        // description to about text without being shown again.
        val kind = mutableStateOf("descr")
        compose.show { EditTextScreen(kind.value, id) }
        compose.see("0 / 3000"); compose.type("О чём эта песня"); compose.tap("Сохранить")
        compose.toast("Сохранено — видно всем")
        compose.waitUntil(10_000) { Author.mine(id)?.j?.optString("descr") == "О чём эта песня" }
        kind.value = "about"
        compose.see("Об авторе"); compose.see("0 / 3000")
        compose.type("Пою про дождь"); compose.tap("Сохранить")
        // The about text belongs to the account, so it is read back through /api/me.
        compose.waitUntil(10_000) { runBlocking { Api.call("/api/me").getString("about") } == "Пою про дождь" }
    }

    @Test fun abTestUploadViewEachAndKeepOne() {
        val id = runBlocking {
            val h = Cab.newAuthor(); val id = Author.publish(Cab.song(h, "АБ"), "", "", false).t.id
            // Version A must already have an uploaded file before the A/B test can start.
            Author.uploadFile(Cab.ctx, id, Cab.wav(3), false); id
        }
        // Picks answers the pickers in launch order: the first gets b.wav for version B, the
        // second gets bv.wav for vocal B.
        compose.show(Picks(Cab.wav(4, name = "b.wav"), Cab.wav(2, name = "bv.wav"))) { AbTestScreen(id) }
        compose.tap("Загрузить версию B…"); compose.toast("Тест начался")
        compose.tap("Версию B")
        // owner_view in abStatus records which version the owner has chosen to hear.
        compose.waitUntil(10_000) { runBlocking { Author.abStatus(id) }.getJSONObject("ab").getString("owner_view") == "b" }
        compose.tap("Версию A")
        compose.waitUntil(10_000) { runBlocking { Author.abStatus(id) }.getJSONObject("ab").getString("owner_view") == "a" }
        compose.tap("Загрузить вокал B"); compose.toast("Вокал B загружен")
        compose.tap("Убрать"); compose.toast("Вокал B убран")
        // Keeping B takes a second, confirming tap.
        compose.tap("Оставить B"); compose.tap("Точно оставить B?")
        compose.toast("Оставлена версия B")
        compose.see("Прошлый тест: оставлена версия B", sub = true)
    }
}
