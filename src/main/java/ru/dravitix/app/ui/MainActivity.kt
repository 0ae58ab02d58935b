/*
 * Hosts the app in one activity and routes incoming links. onCreate turns on edge-to-edge drawing,
 * asks for notification permission on API 33 and up, sets the Compose content, handles the
 * launching intent and refreshes the session; onNewIntent routes later links through the same
 * handleLink. TABS, BAR, LISTEN, DVIZH and the index constants map the five-item bottom bar onto
 * ten tab screens by position. Shell reads shared flows (currentTab, Nav.stack, Session.me, Chat,
 * Bell, Welcome.step) and stacks layers: the current tab screen, the top screen of the navigation
 * stack or the welcome wizard, the bottom bar, and overlay hosts. Its effects keyed on me?.id
 * reset and reload per-account data when the signed-in user changes.
 */
package ru.dravitix.app.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.SportsMma
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Offline

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars are transparent with the dark style, so content draws behind them; Shell keeps
        // it clear through the Scaffold padding and imePadding.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        if (Build.VERSION.SDK_INT >= 33) {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)   // уведомления
        }
        setContent { DravitixApp() }
        // Called after setContent, so the Compose tree already exists when currentTab changes;
        // onCreate covers the launching intent and onNewIntent covers links delivered to the
        // running activity.
        handleLink(intent)   // приложение могли открыть по ссылке
        // Runs alongside the UI in lifecycleScope; nothing waits for its result here, and it is
        // cancelled if the activity is destroyed.
        lifecycleScope.launch { Session.refresh() }   // тихо обновить сессию
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    /**
     * The launcher is created in a property initializer, so it is registered before the activity
     * is STARTED, which registerForActivityResult requires; the launch in onCreate relies on that.
     */
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат не используется */ }

    /** Ссылка вида  dravitix://auth?code=XYZ  → обменяем code на сессию. */
    private fun handleLink(intent: Intent?) {
        // A null intent or an intent without a data URI returns at once.
        val data = intent?.data ?: return
        // ссылка сайта — на её экран в приложении (чужое Nav.openUrl отдаёт браузеру)
        if (data.scheme == "https" || data.scheme == "http") { intent.data = null; Nav.openUrl(this, data.toString()); return }
        if (data.scheme != "dravitix" || data.host != "auth") return
        intent.data = null   // обработали — повторно эту ссылку не обрабатываем

        // 4 is CABINET_TAB, and the switch happens before the code is checked, so both the sign-in
        // and the stale-link paths land on the cabinet tab.
        currentTab.value = 4
        val code = data.getQueryParameter("code")
        if (!code.isNullOrBlank()) {
          lifecycleScope.launch {
            // CancellationException is rethrown so that cancelling lifecycleScope stops the
            // coroutine instead of showing the cancellation as an error toast; any other failure
            // shows its message.
            runCatching { Session.exchange(code) }
              .onSuccess { Toast.makeText(this@MainActivity, "Вы вошли", Toast.LENGTH_SHORT).show() }
              .onFailure { if (it is CancellationException) throw it; Toast.makeText(this@MainActivity, it.message, Toast.LENGTH_LONG).show() }
          }
          // Returns so the stale-link toast below is not shown while the exchange is still
          // running.
          return
        }
        // Кода нет: подсказываем, что ссылка уже использована или устарела.
        val st = data.getQueryParameter("st")
        // Only st equal to "used" gives the already-used message; any other value, or no st at
        // all, gives the expired-link message.
        val note = if (st == "used") "По этой ссылке уже вошли" else "Ссылка устарела — запросите новую"
        Toast.makeText(this, note, Toast.LENGTH_LONG).show()
    }
}

// Главный экран: вкладки, таб-бар из 5 разделов и стек экранов поверх них.

// все вкладки; индексы — константы ниже
internal val TABS = listOf(
    Tab("Радио", Icons.Filled.Radio, { RadioScreen() }),
    Tab("Навигатор", Icons.Filled.Explore, { NavigatorScreen() }),
    Tab("Чат", Icons.Filled.Forum, { ChatScreen() }),
    Tab("МУД", Icons.Filled.Tune, { MudScreen() }),
    Tab("Кабинет", Icons.Filled.Person, { CabinetScreen() }),
    Tab("Движ", Icons.Filled.Whatshot, { MovesScreen() }),
    Tab("Топы", Icons.Filled.EmojiEvents, { TopsScreen() }),
    Tab("Батлы", Icons.Filled.SportsMma, { BattlesScreen() }),
    Tab("Ивенты", Icons.Filled.Celebration, { EventsScreen() }),
    Tab("Гайды", Icons.AutoMirrored.Filled.MenuBook, { GuidesScreen() }),
)

// индексы в TABS
const val CHAT_TAB = 2
/**
 * Each constant must equal its tab's position in TABS. LISTEN, DVIZH, barIndex, the literal 6 in
 * BAR and the literal 2 in Shell also depend on that order, so reordering TABS needs all of them
 * updated.
 */
const val CABINET_TAB = 4
const val DVIZH_TAB = 5
const val BATTLES_TAB = 7
const val EVENTS_TAB = 8
const val GUIDES_TAB = 9

/** Вкладки раздела «Слушать». */
internal val LISTEN = listOf(0, 1, 3, 7)      // Радио · Навигатор · МУД · Батлы
/** Вкладки раздела «Движ». */
internal val DVIZH = listOf(5, 8, 9)          // Движ · Ивенты · Гайды

// Таб-бар: Слушать · Чат · Движ · Топы · Кабинет.
internal val BAR = listOf(
    Tab("Слушать", Icons.Filled.Headphones, { ListenScreen() }),
    TABS[CHAT_TAB],            // Чат
    TABS[DVIZH_TAB],           // Движ
    TABS[6],                   // Топы
    TABS[CABINET_TAB],         // Кабинет
)

/** Подпись в шапке: для «Движа» — «Подслушано», для остальных — название вкладки. */
internal fun subTitle(tab: Int): String =
    if (tab == DVIZH_TAB) "Подслушано" else TABS[tab].title

/** Позиция в баре → индекс вкладки в TABS; «Слушать» (0) — -1. */
internal fun barIndex(i: Int): Int =
    if (i == 0) -1 else listOf(-1, 2, 5, 6, 4)[i]

/** Оболочка приложения — таб-бар, плеер, стек экранов. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Shell() {
    // The value indexes TABS directly below, so currentTab must hold 0 to 9.
    val tab by currentTab.collectAsState()
    val unread by Chat.unread.collectAsState()
    // Read with .value on each recomposition, so any change to the chat state recomposes Shell,
    // not only a change in viewers.
    val chatOnline = Chat.state.collectAsState().value.viewers
    val bell by Bell.state.collectAsState()

    val me by Session.me.collectAsState()
    // при смене аккаунта сбрасываем данные; вошедшему грузим их заново
    LaunchedEffect(me?.id) {
        // Runs on the first composition and on every change of me?.id, including sign-out to null,
        // so no account's data outlives it. Loading follows only when someone is signed in.
        Library.reset(); Author.reset()
        // A failure in catalog skips loadPlaylists in the same block, but Author.loadProfiles
        // still runs because it has its own runCatching.
        if (me != null) runCatching { Library.catalog(true); Library.loadPlaylists() }
        if (me != null) runCatching { Author.loadProfiles() }
    }

    val act = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val known by Session.known.collectAsState()   // пока false — вход ещё не определён
    // первый запуск — мастер приветствия
    var welcome by remember { mutableStateOf(Welcome.needed(act)) }
    // Passed to the bottom bar so it can reflect the wizard's current step.
    val welcomeStep by Welcome.step.collectAsState()

    fun welcomeDone() { welcome = false }

    val lifecycle = owner.lifecycle
    // вне чата — фоновая работа, пока активность видна (STARTED)
    LaunchedEffect(tab) {
        // 2 is CHAT_TAB, so syncTab is skipped on the chat tab. A tab change cancels this effect
        // and starts a new one, and repeatOnLifecycle stops syncTab below STARTED and relaunches
        // it on return.
        if (tab != 2) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { syncTab() }
        }
    }
    // проверка обновления через 4 с после старта
    LaunchedEffect(Unit) { delay(4_000); AppUpdate.check(act) }
    LaunchedEffect(Unit) {   // синхронизация офлайна: сообщаем, сколько треков убрано
        // Runs once when Shell enters composition. A count of 0 shows nothing; for example, 3
        // shows a toast that three tracks were removed.
        val removed = Offline.sync()
        if (removed > 0) Toast.makeText(act,
            "Из офлайна убрано: $removed — автор снял песню или запретил офлайн",
            Toast.LENGTH_LONG).show()
    }
    LaunchedEffect(me?.id) {   // только вошедшему и пока активность видна
        // A change of me?.id cancels this loop and starts a new one for the new account; after
        // sign-out it does not restart.
        if (me != null) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { loadAuthor() }
    }

    // клавиатура видна
    val keyboard = WindowInsets.isImeVisible
    // открытая группа вкладок таб-бара (или null)
    var menu by remember { mutableStateOf<List<Int>?>(null) }

    // вход определён → передаём в мастер; вошли → обычный режим
    LaunchedEffect(known, me?.id) {
        // Until known turns true the wizard is not told the sign-in state. A signed-in user closes
        // the wizard at any step; a known signed-out state leaves welcome unchanged.
        if (known) {
            Welcome.setAuthed(act, me != null)
            if (me != null) welcome = false
        }
    }

    // Children of this Box draw in order, so the hosts after the Scaffold appear above the bar and
    // all screens.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = ink,
            bottomBar = {
                ShellBottomBar(
                    keyboard = keyboard,
                    welcome = welcome,
                    onWelcomeDone = { welcomeDone() },
                    tab = tab,
                    welcomeStep = welcomeStep,
                    menu = menu,
                    onMenu = { menu = it },
                    chatOnline = chatOnline,
                    unread = unread,
                )
            },
        ) { pad ->
            val stack by Nav.stack.collectAsState()
            // «назад» снимает верхний экран стека
            BackHandler(enabled = stack.isNotEmpty()) { Nav.back() }
            // consumeWindowInsets(pad) marks the bar's inset as used, so imePadding adds only the
            // part of the keyboard that is taller than the bar instead of counting the bar height
            // twice.
            Box(Modifier.fillMaxSize().padding(pad).consumeWindowInsets(pad).imePadding()) {
                // The tab screen stays composed under a stack screen, so its state survives while
                // a stack screen covers it.
                TABS[tab].screen()
                // «Наверх» и колокольчик (колокольчик — только вошедшему)
                if (stack.isEmpty() && tab != CABINET_TAB && tab != CHAT_TAB) {
                    // Shown only when no stack screen is open and the tab is neither the cabinet
                    // nor the chat.
                    Row(Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        ToTopButton()
                        if (me != null) BellButton()
                    }
                }
                // While the wizard is shown it covers the tab screen, and no stack screen is
                // drawn.
                if (welcome) {
                    WelcomeScreen()
                } else stack.lastOrNull()?.let { screen ->
                    // верхний экран стека; ключ — глубина стека и сам экран
                    key(stack.size, screen) {
                        // The opaque ink background hides the tab screen underneath. A new Screen
                        // kind needs a branch in this when to be shown.
                        Box(Modifier.fillMaxSize().background(ink)) {
                            when (screen) {
                                is Screen.Song -> SongScreen(screen.id)
                                is Screen.Author -> AuthorScreen(screen.handle)
                                is Screen.Album -> AlbumScreen(screen.handle, screen.name)
                                is Screen.Find -> FindScreen(screen.genre, screen.sub, screen.tag, screen.bpm)
                                is Screen.Similar -> SimilarScreen(screen.id, screen.title)
                                is Screen.MyTrack -> MyTrackScreen(screen.id)
                                is Screen.EditLyrics -> EditLyricsScreen(screen.id)
                                Screen.Publish -> PublishScreen()
                                Screen.Become -> BecomeAuthorScreen()
                                is Screen.Battle -> BattleScreen(screen.id)
                                Screen.Bell -> BellScreen()
                                Screen.Offline -> OfflineScreen()
                                is Screen.AbTest -> AbTestScreen(screen.id)
                                is Screen.Order -> OrderScreen(screen.uid, screen.name, screen.trackId)
                                is Screen.Changes -> ChangesScreen(screen.focus)
                                Screen.Settings -> SettingsScreen()
                                Screen.Feedback -> FeedbackScreen()
                                Screen.Authors -> AuthorsScreen()
                                is Screen.Clip -> ClipScreen(screen.id)
                                is Screen.BattleNew -> BattleNewScreen(screen.vs, screen.t, screen.my)
                                is Screen.Event -> EventScreen(screen.id)
                                is Screen.Riddle -> RiddleScreen(screen.id)
                                Screen.RiddleNew -> RiddleNewScreen()
                                is Screen.EditText -> EditTextScreen(screen.kind, screen.id)
                                Screen.Audience -> AudienceScreen()
                                is Screen.Guide -> GuideScreen(screen.slug, screen.title)
                            }
                        }
                    }
                }
            }
            // Placed inside the Scaffold content, so it draws under the full player and the other
            // hosts added after the Scaffold.
            TrackSheetHost()
        }
        // полный плеер и прочие слои — поверх всего, вне Scaffold
        FullPlayerHost()
        // The hosts draw in call order, so each one appears above those called before it.
        FeedHost()
        QrHost()
        UpdateHost()
        RateHost()
        ZoomHost()
    }
}
