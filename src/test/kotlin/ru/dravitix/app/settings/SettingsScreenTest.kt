/*
 * Renders SettingsScreen for a freshly signed-in user and checks each action's toast, then
 * verifies the effect through Api.call or Session.me. Screen coroutines resume on the main looper,
 * so every wait idles it. Activity results, such as the picker or the camera, are answered through
 * Robolectric's shadow of the activity. Several tests use shared stub users and put their links or
 * names back at the end.
 */
package ru.dravitix.app.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.SettingsScreen

/** Settings (Screen.Settings) as the shell shows it, against stubs/site. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    // the screen's coroutines resume on the main thread, as in the app
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * Read through a getter each time it is used.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { SiteServer.ensure(); Api.init(ctx) }

    /**
     * The default is a new address on each call, and the address is returned so tests can show or
     * reuse it.
     */
    private fun signIn(email: String = "set-${System.nanoTime()}@ex.example") = email.also {
        runBlocking { Session.emailStart(it); Session.exchange(SiteServer.mailCode(it)) }
    }
    /**
     * Waits for the sign-out button, which marks the screen as loaded.
     */
    private fun show() { compose.setContent { DravitixTheme { SettingsScreen() } }; see("Выйти из аккаунта") }
    /** Waits for [cond] while the main looper runs what the screen's coroutines posted to it. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); cond() }
    private fun see(t: String) = until { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(t: String) = until { compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    /**
     * The screen is taller than the viewport, so the node is scrolled into view before the tap.
     * Dialog buttons use press instead, which does not scroll.
     */
    private fun tap(t: String) { see(t); compose.onNodeWithText(t).performScrollTo().performClick() }
    /** A button of an open dialog. */
    private fun press(t: String) { see(t); compose.onNodeWithText(t).performClick() }
    private fun toast(t: String) {
        // A timeout is swallowed, so that a failure shows the actual toast text through
        // assertEquals.
        runCatching { until { ShadowToast.getTextOfLatestToast() == t } }
        assertEquals(t, ShadowToast.getTextOfLatestToast())
    }
    /** Types [v] into the open NameDialog and presses «Готово». */
    private fun answer(v: String) { compose.onNode(hasSetTextAction()).performTextReplacement(v); press("Готово") }
    private fun me() = runBlocking { Api.call("/api/me") }
    private fun get(path: String) = runBlocking { Api.call(path) }
    /**
     * Fetches a served file with the app's own HTTP client and returns its bytes.
     */
    private fun bytes(url: String) = Api.http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
    /** Answers the activity the screen started for a result, as the picker or camera app would. */
    private fun answerActivity(data: Intent?): Intent {
        val sa = shadowOf(compose.activity)
        // Takes the next intent the screen started for a result, and returns it so the test can
        // inspect it.
        val req = sa.nextStartedActivityForResult.intent
        compose.runOnUiThread { sa.receiveResult(req, Activity.RESULT_OK, data) }
        return req
    }

    @Test fun signOut() {
        signIn(); show()
        tap("Выйти из аккаунта")
        until { Session.me.value == null }
        runBlocking { Session.refresh() }
        assertEquals(null, Session.me.value)
    }

    @Test fun signOutEverywhereEndsTheOtherSession() {
        val email = signIn()
        // another device of the same user: its own client and cookie
        val other = OkHttpClient()
        runBlocking { Session.emailStart(email) }
        // Keeps only the name=value part of the first Set-Cookie header, which is then sent as
        // that device's cookie.
        val sid = other.newCall(Request.Builder().url("https://app.example/api/auth/app/exchange")
            .post(JSONObject().put("code", SiteServer.mailCode(email)).toString().toRequestBody()).build())
            .execute().use { it.headers("Set-Cookie").first().substringBefore(';') }
        fun otherSignedIn() = other.newCall(Request.Builder().url("https://app.example/api/auth/me").header("Cookie", sid).build())
            .execute().use { JSONObject(it.body!!.string()).optBoolean("authenticated") }
        // Confirms the other session works before the test, so the later false result means
        // something.
        check(otherSignedIn())
        show()
        tap("Выйти везде")
        press("Выйти со всех устройств")
        until { Session.me.value == null }
        assertFalse(otherSignedIn())
    }

    @Test fun signInMethodsListAddRemove() {
        val first = signIn(); show()
        val second = "set2-${System.nanoTime()}@ex.example"
        tap("+ ещё адрес")
        answer(second)
        toast("Письмо с подтверждением отправлено на $second")
        // Confirms the second address, making it a sign-in method next to the first.
        runBlocking { Session.exchange(SiteServer.mailCode(second)) }   // the mail's link
        tap("● $first  ×")
        toast("Способ входа отвязан")
        see("● $second  ×"); gone("● $first  ×")
        tap("● $second  ×")
        // Removing the only remaining method is refused, and one login stays.
        toast("Это последний способ входа — его нельзя отвязать")
        assertEquals(1, me().getJSONArray("logins").length())
    }

    @Test fun nameOrNickShown() {
        val name = signIn().substringBefore('@'); show()
        // Setting a nick makes the nick the visible name. Choosing «имя» switches back to the
        // address part.
        tap("Придумать ник"); answer("Ночной кот")
        toast("Ник сохранён")
        see("● ник · Ночной кот")
        until { Session.me.value?.name == "Ночной кот" }
        tap("имя · $name")
        toast("Видно имя")
        see("● имя · $name")
        until { Session.me.value?.name == name }
    }

    @Test fun authorNameUnderAllSongsAndBackToProfileNames() {
        signIn("olga@mail.example"); show()
        fun underSong() = get("/api/tracks/107").getString("author_name")
        tap("+ одно имя под всеми песнями"); answer("Ольга Ветрова")
        toast("Имя автора сохранено — оно под всеми вашими песнями")
        assertEquals("Ольга Ветрова", underSong())
        tap("Вернуть имена из Suno")
        toast("Под песнями снова имена профилей Suno")
        // Reverting restores «Ветер», the stub's Suno profile name for track 107.
        assertEquals("Ветер", underSong())
        see("+ одно имя под всеми песнями")
    }

    @Test fun avatarPhotoUploadedServedAndDeleted() {
        signIn(); show()
        val png = File(ctx.cacheDir, "me.png").apply {
            // Writes a 40×30 red PNG into the cache, to be returned as the picked image.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithContentDescription("Аватар").performClick()
        answerActivity(Intent().setData(Uri.fromFile(png)))
        toast("Аватар обновлён")
        until { Session.me.value?.avatar != null }
        val jpg = bytes(Session.me.value!!.avatar!!)
        // The served bytes begin with FF D8, the JPEG start marker, so the avatar comes back as
        // JPEG, not as the PNG that was sent.
        assertEquals(listOf(0xFF, 0xD8), jpg.take(2).map { it.toInt() and 0xFF })
        tap("Вернуть аватар из Яндекса / Suno")
        toast("Свой аватар убран")
        until { Session.me.value?.avatar == null }
    }

    @Test fun videoCardRecordedServedAndDeleted() {
        signIn(); show()
        tap("Снять видео")
        // 4096 bytes counting 0 to 255 over and over, so the comparison checks every byte.
        val clip = ByteArray(4096) { it.toByte() }
        // the camera app writes the clip where the intent says and answers OK
        File(ctx.cacheDir, "visit/visit.mp4").writeBytes(clip)
        // The clip must be written before the result is answered, because the screen reads it on
        // RESULT_OK.
        val req = answerActivity(null)
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, req.action)
        assertNotNull(req.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
        toast("Видеовизитка сохранена — она уже в чате")
        assertArrayEquals(clip, bytes("https://app.example" + me().getJSONObject("avatar_video").getString("url")))
        tap("Удалить")
        // «Удалить» is both on the screen and in the dialog, and the last node is the dialog's
        // button.
        see("Удалить видеовизитку?"); compose.onAllNodesWithText("Удалить").onLast().performClick()
        toast("Лишнее видео убрано")
        assertTrue(me().isNull("avatar_video"))
    }

    @Test fun socialAndDonateLinksAtMostSixAndThree() {
        signIn("lisa@mail.example")
        fun put(what: String, links: List<String>) = runBlocking { Api.call("/api/me/$what", "PUT", Api.json(JSONObject().put("links", JSONArray(links)))) }
        // Starting from five socials and two donate links, one more fills each list, and the «+»
        // button then disappears.
        put("socials", (1..5).map { "https://s$it.example" })
        put("donate", listOf("https://boosty.to/lisa", "https://pay.cloudtips.ru/p/1"))
        show()
        tap("+ ссылка на соцсеть"); answer("t.me/lisa_sun")
        toast("Ссылка добавлена")
        see("Telegram  ×"); gone("+ ссылка на соцсеть")
        tap("Telegram  ×")
        toast("Ссылка убрана")
        see("+ ссылка на соцсеть"); gone("Telegram  ×")
        tap("+ ссылка на донат"); answer("vk.com/lisa")
        // vk.com is refused as a donate link, and ko-fi is accepted as the third.
        toast("Для донатов подходят CloudTips, Ko-fi, Boosty, ЮMoney и DonationAlerts")
        tap("+ ссылка на донат"); answer("ko-fi.com/lisa")
        toast("Готово — кнопка на вашей странице и у песен")
        see("♥ Ko-fi  ×"); gone("+ ссылка на донат")
        tap("♥ Boosty  ×")
        toast("Ссылка убрана")
        see("+ ссылка на донат")
        // Clears lisa's links so later runs start from empty lists.
        put("socials", emptyList()); put("donate", emptyList())
    }

    @Test fun presenceOnlineAndListening() {
        signIn(); show()
        tap("Показываю, что я здесь")
        // optBoolean defaults to true here, so a missing key does not pass as switched off.
        until { !me().optBoolean("show_online", true) }
        tap("Показываю аватар")
        until { me().optBoolean("show_listening") }
    }

    @Test fun broadcastOnOffAndObsAddressCopied() {
        signIn("mark@mail.example"); show()
        tap("Песни в трансляции DRAVITIX")
        until { !me().optBoolean("stream_ok", true) }
        tap("Песни в трансляции DRAVITIX")
        until { me().optBoolean("stream_ok") }
        tap("Адрес для OBS")
        val own = get("/api/me/stream").getJSONObject("own")
        // The button text carries the song count n from /api/me/stream.
        press("Мои песни · ${own.getInt("n")} песен · копировать")
        toast("Скопировано: Мои песни")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The clipboard holds the stream URL for «own».
        assertEquals(own.getString("url"), clip)
    }

    @Test fun battleMailOnOff() {
        signIn(); show()
        tap("Письма о вызовах на батл")
        // Each tap flips the battle mail flag, checked on /api/battles/me. The default of true
        // keeps a missing key from passing as off.
        until { !get("/api/battles/me").optBoolean("mail", true) }
        tap("Письма о вызовах на батл")
        until { get("/api/battles/me").optBoolean("mail") }
    }
}
