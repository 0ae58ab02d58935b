/*
 * Exercises an own track's screen against the stub site: field edits, flags and release timing,
 * deletion, file and vocals uploads with their hint texts, and cover handling. Each test publishes
 * a fresh song with myTrack and stores its id in the id field. The until helper reads the track
 * back through Author.mine on every poll, so assertions wait on shared author state rather than on
 * the UI alone. The files handed to compose.show through Picks are what the screen's pickers
 * receive.
 */
package ru.dravitix.app.author

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.BASE
import ru.dravitix.app.net.MyTrack
import ru.dravitix.app.ui.MyTrackScreen

/** Screen.MyTrack: an own track's edits, uploads, cover and hints, against stubs/site. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")
class MyTrackScreenTest {
    @get:Rule val compose = screenRule()

    @Before fun setUp() { SiteServer.ensure(); Api.init(Cab.ctx); Author.reset() }

    /** A new author's freshly published song (no file yet). */
    private fun myTrack(sound: JSONObject = JSONObject(), style: String = "pop, 120 bpm") = runBlocking {
        // Creates an author, publishes one song with the given style and sound data under «Поп»,
        // and returns the id read from the publish result. No file is uploaded here.
        val h = Cab.newAuthor(); Author.publish(Cab.song(h, "Моя", style = style, sound = sound), "Поп", "", false).t.id
    }
    /**
     * Id of the track under test. until reads it on each poll, so it must be set before the first
     * until.
     */
    private var id = 0
    /**
     * Polls for up to ten seconds. A null track means it no longer exists, which is what the
     * delete step waits for.
     */
    private fun until(f: (MyTrack?) -> Boolean) = compose.waitUntil(10_000) { f(Author.mine(id)) }
    private fun type(v: String) = compose.type(v)

    @Test fun editFieldsFlagsReleaseAndDelete() {
        id = myTrack(); compose.show { MyTrackScreen(id) }
        // A title of two spaces must be refused with a toast before a real name is saved.
        compose.tap("Название"); type("  "); compose.tap("Сохранить")
        compose.toast("Название не может быть пустым")
        compose.tap("Название"); type("Новое имя"); compose.tap("Сохранить")
        until { it?.t?.title == "Новое имя" }
        compose.tap("Жанр и поджанр"); compose.tap("Рок"); compose.tap("Пост-рок"); compose.tap("Сохранить")
        until { it?.t?.genre == "Рок" && it.t.subgenre == "Пост-рок" }
        compose.tap("Стили"); type("dark, 90 bpm"); compose.tap("Сохранить")
        // Saving a typed style marks it as set by the user.
        until { it?.t?.style == "dark, 90 bpm" && it.styleByUser }
        // Restoring the style brings back the published «pop, 120 bpm» and clears the user flag.
        compose.tap("Стили"); compose.tap("Вернуть стили из Suno")
        until { it?.t?.style == "pop, 120 bpm" && !it.styleByUser }
        compose.tap("Альбом"); type("Зима"); compose.tap("Сохранить")
        until { it?.t?.album == "Зима" }
        compose.tap("Ненормативная лексика (!)"); until { it?.explicit == true }
        // One tap leaves offline false, so on a fresh song this flag starts on.
        compose.tap("Можно слушать офлайн"); until { it?.offline == false }
        compose.tap("В каталоге"); until { it?.unlisted == true }
        // Tapping «В каталоге» while the song is unlisted, then a «Выпустить …» option, keeps it
        // unlisted but sets releaseAt, and the screen then shows the link-only note.
        compose.tap("В каталоге"); compose.tap("Выпустить ", sub = true)
        until { it?.unlisted == true && it.releaseAt != null }
        compose.see("🔗 По ссылке до ", sub = true)
        // «Сейчас» lists the song at once and clears the release time.
        compose.tap("В каталоге"); compose.tap("Сейчас")
        until { it?.unlisted == false && it.releaseAt == null }
        compose.tap("Удалить песню"); compose.tap("Удалить")
        compose.toast("Песня удалена")
        // After deletion the list of own tracks must be loaded while this id is missing from it.
        until { it == null && Author.tracks.value != null }
    }

    @Test fun uploadHeldFileReplaceAndVocalsWithHints() {
        // Worked hint: a requested 120 BPM against a measured bpm of 118 is shown as a match (✓),
        // and a requested A minor against mkey A is shown as «Am → A».
        id = myTrack(JSONObject().put("bpm", 118).put("mkey", "A"), "pop, 120 bpm, A minor")
        // Three picks for three uploads. The first, inverted WAV is the one whose sound check is
        // asserted below; b.flac replaces it, and v.wav goes in as vocals.
        compose.show(Picks(Cab.wav(3, inverted = true), Cab.wav(3, name = "b.flac"), Cab.wav(3, name = "v.wav"))) { MyTrackScreen(id) }
        compose.see("Песня не звучит", sub = true)
        compose.see("Заказ в Suno и что получилось: 120 BPM ✓ · Am → A")
        // The first upload asks how to publish. «Оставить по ссылке» keeps the song unlisted with
        // its file in place.
        compose.tap("Загрузить файл"); compose.see("Файл загружен"); compose.tap("Оставить по ссылке")
        until { it?.hasFile == true && it.unlisted }
        compose.see("Проверка звука: ⚠ Моно · ⚠ Бас в моно", sub = true)
        // Replacing the file with the FLAC pick must report the conversion to MP3 320.
        compose.tap("Файл песни"); compose.toast("Файл загружен (WAV/FLAC переведён в MP3 320)")
        compose.tap("Вокал для караоке"); until { it?.hasVocals == true }
        // Once vocals exist, tapping the row again offers «Убрать», which clears them.
        compose.tap("Вокал для караоке"); compose.tap("Убрать"); until { it?.hasVocals == false }
    }

    @Test fun pickCropUploadAndResetCover() {
        id = myTrack()
        // Writes the site's image bytes to a cache file so the picker can return a file Uri for
        // it.
        val png = File(Cab.ctx.cacheDir, "pic.png").apply { writeBytes(Cab.bytes("$BASE/media/103.png")) }
        compose.show(Picks(Uri.fromFile(png))) { MyTrackScreen(id) }
        // Picking a cover opens the «Обложка песни» step, and «Загрузить» sends the result.
        compose.tap("Обложка"); compose.see("Обложка песни"); compose.tap("Загрузить")
        until { it?.coverOwn == true }
        compose.toast("Обложка обновлена")
        // Returning to the default cover clears coverOwn.
        compose.tap("Вернуть обложку из Suno"); until { it?.coverOwn == false }
    }
}
