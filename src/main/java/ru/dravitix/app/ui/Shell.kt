package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.net.Author

/** Что ставит MainActivity: тема и оболочка (класс приложения — ru.dravitix.app.DravitixApp). */
@Composable
fun DravitixApp() = DravitixTheme(ComposableSingletonsMainActivityKt3)

/** «Слушать»: открытая вкладка из LISTEN, иначе Радио. */
@Composable
internal fun ListenScreen() {
    val tab by currentTab.collectAsState()
    TABS[if (tab in LISTEN) tab else LISTEN[0]].screen()
}

/** Вне чата, пока приложение на экране: состояние чата раз в 20 с — значок, кто в сети, звуки. */
internal suspend fun syncTab() {
    while (true) { Chat.stateOnce(false); delay(20_000) }
}

/** Профили Suno и свои песни автора — заново при каждом возвращении в приложение. */
internal suspend fun loadAuthor() {
    runCatching { if (Author.loadProfiles().isNotEmpty()) Author.loadTracks() }
}

/**
 * Низ экрана: мини-плеер, меню группы (Слушать или Движ) и таб-бар из пяти разделов BAR.
 * Пока идёт приветствие, подсвечен раздел его шага, и любая кнопка закрывает приветствие.
 */
@Composable
internal fun ShellBottomBar(
    keyboard: Boolean,
    welcome: Boolean,
    onWelcomeDone: () -> Unit,
    tab: Int,
    welcomeStep: Int,
    menu: List<Int>?,
    onMenu: (List<Int>?) -> Unit,
    chatOnline: Int,
    unread: Int,
) {
    // с клавиатурой низ экрана отдаём полю ввода
    if (keyboard) return
    fun go(t: Int) { onMenu(null); Nav.clear(); currentTab.value = t }
    Column(Modifier.fillMaxWidth().background(ink1).navigationBarsPadding()) {
        Pult()
        menu?.let { group ->
            Row(Modifier.fillMaxWidth().background(ink2).padding(6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                for (i in group) BarItem(TABS[i].icon, TABS[i].title, i == tab, Modifier.weight(1f)) { go(i) }
            }
        }
        Row(Modifier.fillMaxWidth().height(60.dp)) {
            BAR.forEachIndexed { i, t ->
                // «Слушать» и «Движ» — группы: кнопка открывает (и закрывает) их меню
                val group = when (i) { 0 -> LISTEN; 2 -> DVIZH; else -> null }
                val on = if (welcome) i == welcomeStep else group?.contains(tab) ?: (barIndex(i) == tab)
                val title = if (i == 1 && chatOnline > 0) "${t.title} · $chatOnline" else t.title
                BarItem(t.icon, title, on, Modifier.weight(1f).fillMaxHeight(), badge = i == 1 && (unread > 0 || chatOnline > 0), unread = unread) {
                    if (welcome) onWelcomeDone()
                    if (group != null) onMenu(if (menu == group) null else group) else go(barIndex(i))
                }
            }
        }
    }
}

@Composable
private fun BarItem(icon: ImageVector, title: String, on: Boolean, modifier: Modifier, badge: Boolean = false, unread: Int = 0, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        val tint = if (on) accent else haze
        if (badge) {
            // непрочитанные — числом; иначе зелёная точка: в чате кто-то есть
            BadgedBox(badge = if (unread > 0) {{ Badge(containerColor = accent) { Text(if (unread > 99) "99+" else "$unread") } }}
                else ComposableSingletonsMainActivityKt1) { Icon(icon, null, tint = tint) }
        } else Icon(icon, null, tint = tint)
        Text(title, color = if (on) paper else haze, fontSize = 11.sp, maxLines = 1,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
    }
}
