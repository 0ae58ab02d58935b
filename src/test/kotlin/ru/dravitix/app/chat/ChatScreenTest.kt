/*
 * Drives the chat screen as two users, a and b, who share the stub site but take turns. asUser
 * signs one of them in and polls, so any Chat state read afterwards is that user's view. Tests
 * post messages through Chat calls, compose the screen with show, act on it by text or content
 * description, and wait with until. until idles the compose test and sleeps between checks, up to
 * 100 rounds. The run's nanoTime suffix n appears in addresses and message texts, so assertions
 * find this test's messages among older ones on the site. show can take an ActivityResultRegistry
 * so a gallery pick returns a prepared image.
 */
package ru.dravitix.app.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.BASE
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source
import ru.dravitix.app.ui.ChatScreen
import ru.dravitix.app.ui.Row_
import ru.dravitix.app.ui.chatRows
import ru.dravitix.app.ui.DravitixTheme
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen
import ru.dravitix.app.ui.ZoomHost

/** The chat tab as the shell shows it (ChatScreen in DravitixTheme), two users against stubs/site. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    // effects run on the main thread, as in the app (the player and toasts need it)
    @get:Rule val ui = createComposeRule(Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own suffix, shared
     * by both addresses and the message texts.
     */
    private val n = System.nanoTime()
    private val a = "scr-a-$n@ex.example"
    private val b = "scr-b-$n@ex.example"

    @Before fun setUp() {
        // Raises Espresso's master idling timeout to ten seconds so each wait for idle can cover
        // slower replies.
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        // SiteServer.ensure runs first. Then Api, Chat and ChatSounds are initialised with the
        // application context.
        SiteServer.ensure(); Api.init(ctx); Chat.init(ctx); ChatSounds.init(ctx)
    }

    /** Signs in as [email] and refreshes the feed as that user sees it. */
    private fun asUser(email: String) = runBlocking { Session.emailStart(email); Session.exchange(SiteServer.mailCode(email)); Chat.poll() }
    /**
     * With no registry, ZoomHost is composed beside the chat. With one, the owner built from it is
     * provided through LocalActivityResultRegistryOwner so the chat's launchers use it. Only that
     * branch reads the owner's getter, where registry is non-null.
     */
    private fun show(registry: ActivityResultRegistry? = null) = ui.setContent {
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry get() = registry!! }
        if (registry == null) DravitixTheme { ChatScreen(); ZoomHost() }
        else CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { DravitixTheme { ChatScreen() } }
    }
    /** Lets the main thread run (network replies, the player) until [cond]. */
    private fun until(cond: () -> Boolean) {
        // Each round idles the UI before checking, so a condition that already holds returns
        // without sleeping. After 100 failed rounds, with an 80 ms sleep each, the test fails.
        repeat(100) { ui.waitForIdle(); if (cond()) return; Thread.sleep(80) }
        fail("не дождались")
    }
    /**
     * Matches by substring. With gone = true it waits until no node matches.
     */
    private fun see(text: String, gone: Boolean = false) =
        until { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() != gone }
    private fun type(text: String) = ui.onNode(hasSetTextAction()).performTextInput(text)
    /**
     * Long-presses the last node containing the text to open that message's menu. Menu items are
     * then picked with click, which also takes the last match.
     */
    private fun menuOf(text: String) = ui.onAllNodesWithText(text, substring = true).onLast().performSemanticsAction(SemanticsActions.OnLongClick)
    private fun click(text: String) = ui.onAllNodesWithText(text, substring = true).onLast().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Fetches the state for whichever user is signed in at that moment, with open true by default.
     */
    private fun state(open: Boolean = true) = runBlocking { Chat.stateOnce(open) }

    @Test fun readsTheFeedByDayWithUnreadViewersPeopleAndOlderPages() {
        asUser(b)
        // b posts the old message and then 55 more lines, which bury it far back in the feed.
        val old = runBlocking { Chat.send("Старое сообщение $n")!!.also { repeat(55) { Chat.send("строка $it") } } }
        // a marks the old message as seen, so the lines after it count as new and «Новые
        // сообщения» appears.
        asUser(a); Chat.seen(old.id)
        show()
        see("Новые сообщения")
        // Both users fetch the state with the chat open, which must bring the viewer count to at
        // least two.
        asUser(b); state(); asUser(a); state()
        assertTrue(Chat.state.value.viewers >= 2)
        see("в чате ${Chat.state.value.viewers}")
        // The people list opens from «На портале» and must show b. The second tap closes it before
        // the feed is scrolled.
        ui.onNodeWithContentDescription("На портале", substring = true).performClick()
        see("scr-b-$n")
        ui.onNodeWithContentDescription("На портале", substring = true).performClick()
        // Scrolls to the top, then to the old message, which must be reachable from there.
        ui.onNode(hasScrollAction()).performScrollToIndex(0)
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Старое сообщение $n"))
    }

    @Test fun rowsGroupByDayAndAuthorWithOneUnreadLine() {
        // Only id, at, day, uid and mine vary between the test messages. Every other constructor
        // argument is the same for all of them.
        fun m(id: Int, uid: Int, day: String, at: Double, mine: Boolean = false) =
            Msg(id, "msg", "т$id", at, day, "u$uid", null, mine, uid, null, false, false, 0, 0, 0, null, null, null)
        val rows = chatRows(listOf(m(1, 7, "2025-03-01", 100.0), m(2, 7, "2025-03-01", 200.0), m(3, 8, "2025-03-01", 250.0, mine = true),
            m(4, 7, "2025-03-02", 90000.0), m(5, 7, "2025-03-02", 90100.0), m(6, 9, "2025-03-02", 90200.0)), seen = 3)
        // Trace: each day opens with a Day row. A message is a head (+) when its author differs
        // from the one before, so 1, 3, 4 and 6 are heads and 2 and 5 are not. With seen = 3, the
        // single unread line comes before 4, the first id above 3, and after the second day's
        // header.
        assertEquals(listOf("d2025-03-01", "1+", "2-", "3+", "d2025-03-02", "new", "4+", "5-", "6+"), rows.map {
            when (it) { is Row_.Day -> "d" + it.day; Row_.Unread -> "new"; is Row_.M -> "${it.m.id}" + if (it.head) "+" else "-" }
        })
        // Tails trace the other way: a message is a tail when the next one has another author,
        // starts a new day or does not exist. Message 1 is followed by 2 from the same author, so
        // it is false, and 4 is followed by 5, so it is false too.
        assertEquals(listOf(false, true, true, false, true, true), rows.filterIsInstance<Row_.M>().map { it.tail })
    }

    @Test fun sendReplyEditEmptyAndSignedOut() {
        asUser(b); runBlocking { Chat.send("Вопрос $n") }
        asUser(a)
        show()
        ui.onNodeWithContentDescription("Отправить").performClick()   // empty: nothing to send
        type("Ответ $n")
        // The reply is chosen after typing. The draft stays, and the header names the original's
        // author.
        menuOf("Вопрос $n"); click("Ответить")
        see("Ответ: scr-b-$n")
        ui.onNodeWithContentDescription("Отправить").performClick()
        // Sending clears the reply header.
        see("Ответ: scr-b-$n", gone = true)
        menuOf("Ответ $n"); click("Изменить")
        ui.onNode(hasSetTextAction()).performTextReplacement("Ответ исправлен $n")
        ui.onNodeWithContentDescription("Отправить").performClick()
        // The edit replaces the body of the sent message rather than adding another one, as the
        // last two bodies below show.
        see("изменено")
        assertEquals(listOf("Вопрос $n", "Ответ исправлен $n"), Chat.state.value.messages.takeLast(2).map { it.body })
        // The reply holds a Quote with the original's id, its author and its text.
        assertEquals(Quote(Chat.state.value.messages.takeLast(2)[0].id, "scr-b-$n", "Вопрос $n"), Chat.state.value.messages.last().reply)
        // Polled and fetched signed out, the composer gives way to the sign-in hint while the feed
        // stays readable.
        runBlocking { Session.logout(); Chat.poll(); Chat.stateOnce(true) }
        see("писать — вошедшие")
        ui.onNodeWithText("Ответ исправлен $n").assertExists()
    }

    @Test fun sendsAnImageWithACaption() {
        val png = File(ctx.cacheDir, "pic.png").apply {
            // Downloads the site's PNG through Api.http into the cache dir so the registry below
            // can return it as a file Uri.
            writeBytes(Api.http.newCall(Request.Builder().url("$BASE/media/102.png").build()).execute().use { it.body!!.bytes() })
        }
        // Every launch on this registry is answered at once with that Uri.
        val gallery = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(png))
            }
        }
        asUser(a); state()
        show(gallery)
        type("Подпись $n")
        ui.onNodeWithContentDescription("Картинка").performClick()
        // The typed text goes out as the image's caption, so the message body equals it.
        until { Chat.state.value.messages.lastOrNull()?.body == "Подпись $n" }
        val img = Chat.state.value.messages.last().image!!
        // The posted message must report an image of 64 × 64.
        assertEquals(64 to 64, img.w to img.h)
        // The picture is found by its content description, which is the caption.
        ui.onNodeWithContentDescription("Подпись $n").assertExists()
    }

    @Test fun typingShowsForTheOtherAndStops() {
        asUser(b)
        show()
        type("печатаю")
        // The pause gives the typing signal time to reach the site before a reads the state.
        ui.waitForIdle(); Thread.sleep(500)
        asUser(a); state()
        see("scr-b-$n печатает…")
        asUser(b)
        // Clearing the field ends typing, and after the same pause a must no longer see the hint.
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.waitForIdle(); Thread.sleep(500)
        asUser(a); state()
        see("печатает…", gone = true)
    }

    @Test fun mentionsFromThePeopleListAndTheMessageMenu() {
        asUser(b); state(); runBlocking { Chat.send("Я здесь $n") }
        asUser(a); state()
        show()
        ui.onNodeWithContentDescription("На портале", substring = true).performClick()
        // Tapping b in the people list inserts one mention, and «Упомянуть» inserts a second, so
        // the field holds it twice before the typed word.
        ui.onAllNodesWithText("scr-b-$n").onFirst().performClick()
        menuOf("Я здесь $n"); click("Упомянуть")
        type("привет")
        ui.onNode(hasSetTextAction() and hasText("@scr-b-$n @scr-b-$n привет", substring = true)).assertExists()
        ui.onNodeWithContentDescription("Отправить").performClick()
        see("привет", gone = false)
        asUser(b)
        // Seen as b, the newest message must be flagged toMe, and Library.mentions must list it
        // first.
        until { Chat.state.value.messages.last().let { it.toMe && it.body.endsWith("привет") } }
        assertEquals(true, runBlocking { ru.dravitix.app.net.Library.mentions() }.first().body.endsWith("привет"))
    }

    @Test fun reactsAndReports() {
        asUser(b); runBlocking { Chat.send("Оцените $n") }
        asUser(a)
        show()
        // Each reaction is picked from the long-press menu and then shows as the emoji with a
        // count of one.
        menuOf("Оцените $n"); click("👍")
        see("👍 1")
        menuOf("Оцените $n"); click("👎")
        see("👎 1")
        menuOf("Оцените $n"); click("Пожаловаться")
        // The report field is found by its «Что не так?» placeholder. The last «Пожаловаться» node
        // is then tapped to send the report.
        ui.onNode(hasSetTextAction() and hasText("Что не так?")).performTextInput("спам")
        ui.onAllNodesWithText("Пожаловаться").onLast().performClick()
        until { ShadowToast.getTextOfLatestToast() == "Жалоба отправлена" }
    }

    @Test fun pollCreateVoteChangeVotersEditQuestionClose() {
        asUser(a); state()
        show()
        // a builds a two-option poll in the «Голосование» dialog, finding each field by its
        // placeholder.
        ui.onNodeWithContentDescription("Голосование").performClick()
        ui.onNode(hasSetTextAction() and hasText("Вопрос")).performTextInput("Что ставим $n?")
        ui.onNode(hasSetTextAction() and hasText("Вариант 1")).performTextInput("Рок")
        ui.onNode(hasSetTextAction() and hasText("Вариант 2")).performTextInput("Поп")
        click("Создать")
        see("Что ставим $n?")
        asUser(b); state()
        // b votes «Рок» and then switches to «Поп». The total stays at one vote, and «Поп» shows
        // 100 % of it.
        click("Рок"); see("1 голос — кто за что")
        click("Поп"); see("100% · 1")
        click("1 голос — кто за что"); see("scr-b-$n")
        asUser(a)
        // Back as a, the poll's creator, the question is edited and the poll closed.
        click("изменить вопрос")
        ui.onNode(hasSetTextAction() and hasText("Что ставим $n?")).performTextReplacement("Что ставим вечером $n?")
        click("Сохранить")
        see("Что ставим вечером $n?")
        // Lowercase «закрыть» opens a confirmation, whose «Закрыть» button ends the poll.
        click("закрыть"); click("Закрыть")
        see("Голосование завершено")
        // A fresh poll of the chat brings the result line naming the winner.
        runBlocking { Chat.poll() }
        see("побеждает «Поп»")
        // The closed poll is listed under «Завершённые» in the «Голосования» panel, with a link
        // back to its chat message.
        ui.onNodeWithContentDescription("Голосования", substring = true).performClick()
        click("Завершённые")
        see("к сообщению в чате")
    }

    @Test fun searchPagesOnAndJumpsToMessageAndDay() {
        // 25 matching messages and 30 others. The header must count 25, and the test taps «Поищу
        // ещё» before scrolling to «номер 0», the first match sent.
        asUser(a); runBlocking { repeat(25) { Chat.send("Ищу слово$n номер $it") }; repeat(30) { Chat.send("шум $it") } }
        show()
        ui.onNodeWithContentDescription("Поиск по чату").performClick()
        ui.onNode(hasSetTextAction() and hasText("Поиск по чату")).performTextInput("слово$n")
        ui.onNodeWithContentDescription("Найти").performClick()
        see("Нашлось: 25 сообщений")
        ui.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText("Поищу ещё", substring = true))
        click("Поищу ещё")
        ui.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText("номер 0", substring = true))
        // Tapping a result jumps the feed to that message.
        click("номер 0")
        until { ui.onAllNodesWithText("Ищу слово$n номер 0").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Ищу слово$n номер 0").assertExists()
        ui.onNodeWithContentDescription("Переход к дню").performClick()
        see("Переход к дню")
        // «Сегодня» must bring the first message of the last message's day into view.
        click("Сегодня")
        until {
            val first = Chat.state.value.messages.first { it.day == Chat.state.value.messages.last().day }
            runCatching { ui.onAllNodesWithText(first.body)[0].assertIsDisplayed() }.isSuccess
        }
    }

    @Test fun authorsAvatarWritesToAndOpensTheAuthorPage() {
        asUser("lisa@mail.example"); runBlocking { Chat.send("Привет от автора $n") }
        asUser(a)
        show()
        // The author's avatar shows a single letter, and the last such node is tapped.
        ui.onAllNodesWithText("Л").onLast().performClick()
        // «Написать в чате» puts a mention of the author's display name into the field.
        click("Написать в чате")
        ui.onNode(hasSetTextAction() and hasText("@Лиса Рыжова", substring = true)).assertExists()
        ui.onAllNodesWithText("Л").onLast().performClick()
        click("Страница автора")
        // «Страница автора» pushes the author screen for the author's handle.
        assertEquals(Screen.Author("lisa_sun"), Nav.stack.value.last())
    }

    @Test fun choosesChatSounds() {
        asUser(a)
        show()
        ui.onNodeWithContentDescription("Звуки чата").performClick()
        // the row «Новое сообщение» is the second from the top
        val second = ui.onAllNodesWithText("Бульк").fetchSemanticsNodes().withIndex().sortedBy { it.value.boundsInRoot.top }[1].index
        ui.onAllNodesWithText("Бульк")[second].performSemanticsAction(SemanticsActions.OnClick)
        // The encoded setting must equal the expected string at once. The site's rc_snd value then
        // has to catch up to it.
        assertEquals("off,bulk,icq", ChatSounds.cfg.value.enc())
        until { runBlocking { Api.call("/api/chat/state") }.optString("rc_snd") == "off,bulk,icq" }
    }

    @Test fun playsATrackPostedInChatAndOpensAVideo() {
        val title = runBlocking { Api.track(103).title }
        // b posts a message holding a /t/103 link and a video link. The track link shows as the
        // song's title.
        asUser(b); runBlocking { Chat.send("Послушайте /t/103 и посмотрите https://youtu.be/abcdefghijk $n") }
        asUser(a)
        show()
        click(title)
        until { Hub.state.value.track?.id == 103 }
        // A song played from the chat gets a queue named «Из чата».
        assertEquals("Из чата", (Hub.state.value.source as Source.Queue).name)
        Hub.stop()
        // The video opens as an overlay labelled «▶ YouTube» and closes with ✕.
        click("Смотреть видео")
        see("▶ YouTube")
        click("✕")
        see("▶ YouTube", gone = true)
    }

    @Test fun videoCircleOpensFromTheAvatarAndIsReported() {
        asUser(b)
        // The WAV bytes from the site are uploaded under an mp4 file name and type.
        val wav = Api.http.newCall(Request.Builder().url("$BASE/media/101.wav").build()).execute().use { it.body!!.bytes() }
        runBlocking {
            // Uploads b's avatar video as a multipart form before b posts, so b's avatar in the
            // feed offers «Посмотреть видеовизитку».
            Api.call("/api/me/avatar-video", "POST", MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "visit.mp4", wav.toRequestBody("video/mp4".toMediaType())).build(), multipart = true)
            Chat.send("У меня видеовизитка $n")
        }
        asUser(a); state()
        show()
        ui.onAllNodesWithText("S").onLast().performClick()
        click("Посмотреть видеовизитку")
        see("Коснитесь круга")
        // Reporting the video asks for a second tap before it is sent.
        click("Пожаловаться на видео")
        click("Нажмите ещё раз")
        until { ShadowToast.getTextOfLatestToast() == "Спасибо, жалоба отправлена" }
    }

    @Test fun theBellsPollResultLeadsToThePoll() {
        asUser(a)
        // Sixty messages after the poll push it far back in the feed before a closes it.
        runBlocking { Chat.createPoll("Итоги $n", listOf("да", "нет"), null, 0); repeat(60) { Chat.send("после $it") } }
        val poll = Chat.state.value.messages.first { it.body == "Итоги $n" }
        runBlocking { Chat.pollClose(poll) }
        asUser(b)
        show()
        // Setting Chat.jump to the poll's id must bring the poll into view for b.
        Chat.jump.value = poll.id
        until { runCatching { ui.onNodeWithText("Итоги $n").assertIsDisplayed() }.isSuccess }
    }
}
