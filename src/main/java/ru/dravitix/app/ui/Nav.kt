/*
 * Keeps the in-app screen back stack as an immutable list in a StateFlow and turns dravitix.ru
 * links into navigation. Each change replaces the whole list, so collectors of stack see every
 * update. openUrl either pushes a screen, or clears the stack and sets currentTab. Any URL it does
 * not handle goes to an external browser.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Простейший стек навигации поверх вкладок — экраны поверх табов. */
object Nav {
    /**
     * Only this object writes the list; everything else reads it through the read-only stack.
     */
    private val _stack = MutableStateFlow<List<Screen>>(emptyList())
    val stack: StateFlow<List<Screen>> = _stack

    // Повторное открытие того же экрана игнорируется; стек ограничен 20 экранами.
    fun open(s: Screen) { if (_stack.value.lastOrNull() == s) return; _stack.value = (_stack.value + s).takeLast(20) }
    /**
     * On an empty stack dropLast returns an empty list, so extra back calls do nothing.
     */
    fun back() { _stack.value = _stack.value.dropLast(1) }

    fun clear() { _stack.value = emptyList() }

    fun song(id: Int) { open(Screen.Song(id)) }
    fun author(handle: String) { if (handle.isNotBlank()) open(Screen.Author(handle.removePrefix("@"))) }

    /** Диплинк dravitix.ru → экран внутри приложения. */
    fun openUrl(ctx: Context, url: String) {
        // If parsing fails, u and host are null, no branch runs, and the URL goes to the browser.
        val u = runCatching { Uri.parse(url) }.getOrNull()
        val host = u?.host?.removePrefix("www.")
        val seg = u?.pathSegments ?: emptyList()
        if (host == "dravitix.ru") {
            when {
                // Branches are checked in order. A matched branch that does not return falls
                // through to the browser: "/t/abc" matches here, toIntOrNull gives null, and the
                // link opens externally.
                seg.size >= 2 && seg[0] == "t" -> seg[1].toIntOrNull()?.let { song(it); return }
                seg.size >= 2 && seg[0] == "a" -> {
                    // u is non-null here because host matched.
                    val alb = u!!.getQueryParameter("album")
                    if (!alb.isNullOrBlank()) open(Screen.Album(seg[1].removePrefix("@"), alb))
                    else author(seg[1])
                    return
                }
                seg.size >= 2 && seg[0] == "b" -> seg[1].toIntOrNull()?.let { open(Screen.Battle(it)); return }
                seg.size == 2 && seg[0] == "e" -> seg[1].toIntOrNull()?.let { open(Screen.Event(it)); return }
                // Size 2 versus size 3 separates an event id from the riddle path, so "/e/zagadka"
                // alone goes to the browser.
                seg.size == 3 && seg[0] == "e" && seg[1] == "zagadka" -> {
                    if (seg[2] == "new") { open(Screen.RiddleNew); return }
                    seg[2].toIntOrNull()?.let { open(Screen.Riddle(it)); return }
                }
                // Accepts any path starting with "dvizh". An "events" fragment or second segment
                // selects 8; anything else selects 5.
                seg.firstOrNull() == "dvizh" -> { clear(); currentTab.value = if (u!!.fragment == "events" || seg.getOrNull(1) == "events") 8 else 5; return }
                seg.size == 1 && seg[0] == "author.html" -> { clear(); currentTab.value = 4; return }
                // Корень (/) — вкладка 1.
                seg.isEmpty() -> { clear(); currentTab.value = 1; return }
                // With a "t" query, discover.html skips this branch and is handled by the branch
                // further down.
                seg.size == 1 && (seg[0] == "index.html" || seg[0] == "discover.html") && u!!.getQueryParameter("t") == null -> {
                    clear(); currentTab.value = 1; return
                }
                seg.size == 1 && (seg[0] == "radio" || seg[0] == "tv") -> { clear(); currentTab.value = 0; return }
                // Топ-уровневые разделы сайта — переключение вкладок.
                seg.size == 1 && seg[0] == "mood" -> { clear(); currentTab.value = 3; return }
                seg.size == 1 && seg[0] == "battles" -> { clear(); currentTab.value = 7; return }
                seg.size == 1 && (seg[0] == "chart" || seg[0] == "ai-chart") -> { clear(); currentTab.value = 6; return }
                // These branches push a screen on top of the current stack instead of clearing it.
                seg.size == 1 && seg[0] == "authors" -> { open(Screen.Authors); return }
                seg.size == 1 && seg[0] == "changes" -> { open(Screen.Changes()); return }
                seg.size == 1 && seg[0] == "feedback" -> { open(Screen.Feedback); return }
                seg.size == 1 && seg[0] == "audience" -> { open(Screen.Audience); return }
                seg.size == 1 && seg[0] == "guides" -> { clear(); currentTab.value = 9; return }
                // "pesnya-na-zakaz" is excluded, so that guide opens in the browser.
                seg.size == 2 && seg[0] == "guide" && seg[1] != "pesnya-na-zakaz" -> { open(Screen.Guide(seg[1])); return }
                seg.size == 1 && seg[0] == "discover.html" -> {
                    u?.getQueryParameter("t")?.toIntOrNull()?.let { song(it); return }
                }
            }
        }
        // Всё прочее — во внешнем браузере.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, u)) }
    }
}
