package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

// Вкладка «Движ» (Подслушано): кто что слушает — лента GET /api/dvizh, карточка эфира,
// предложение показаться в ленте и глазок в своей строке. Собрана из фрагментов Dvizh*;
// DvizhScreen в Social.kt — другая версия (её имена в проекте не существуют).

/** Вкладка «Движ». */
@Composable
fun MovesScreen() {
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val offerPrefs = remember { ctx.getSharedPreferences("dvizh", 0) }
    val offerOff = remember { mutableStateOf(offerPrefs.getBoolean("offer_off", false)) }
    // Опрос раз в минуту — только пока экран на виду.
    LaunchedEffect(Unit) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { dvizhPolling(data) } }
    val res = data.value ?: run { Loading(); return }
    val now = res.optDouble("now")
    val items = res.optJSONArray("items").objs()
    // Очередь «Движ»: песни ленты без повторов.
    val queue = items.map { trackOf(it.getJSONObject("track")) }.distinctBy { it.id }
    val row = DvizhRowContent(items, queue, scope, ctx, now, data)
    LazyColumn(Modifier.fillMaxSize(), state = rememberToTopList(), contentPadding = PaddingValues(bottom = 20.dp)) {
        item {
            Text("Движ", Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp), color = paper,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        res.optJSONObject("radio")?.let { r -> item { DvizhItemContent(r, res.optJSONObject("stats") ?: JSONObject()).run { invoke() } } }
        val me = res.optJSONObject("me")
        // Предложение показаться: пока не отказались и аватар в ленте ещё не виден.
        if (me != null && !offerOff.value && (!me.optBoolean("show") || !me.optBoolean("avatar")))
            item { DvizhShowToggle(me, scope, ctx, offerPrefs, data, offerOff) }
        if (items.isEmpty()) item {
            Text("Тихо… за сутки никто ничего не послушал.", Modifier.fillMaxWidth().padding(24.dp),
                color = haze, textAlign = TextAlign.Center)
        }
        items(items.size, key = DvizhItemKey({ "${(it as JSONObject).optDouble("at")}${it.getJSONObject("track").optInt("id")}" }, items)) {
            row(this, it)
        }
    }
}

/** Рычаг «Ваш аватар виден в ленте»: сохраняет настройку и перезагружает ленту (Social.2.kt, dvizhScreenSetShow). */
internal fun dvizhSetShow(scope: CoroutineScope, ctx: Context, state: MutableState<JSONObject?>, v: Boolean) = scope.launch {
    runCatching {
        Api.call("/api/me/listening", "PUT", Api.json(JSONObject().put("show", v)))
    }.onSuccess {
        Toast.makeText(ctx, if (v) "Ваш аватар виден в ленте — без имени" else "Аватар скрыт: для других вы значок", Toast.LENGTH_SHORT).show()
        runCatching { Api.call("/api/dvizh") }.onSuccess { state.value = it }
    }.onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
}

// Relative time label for a timestamp in seconds (Social.kt).
internal fun ago(at: Double, now: Double): String {
    val d = (now - at).toLong().coerceAtLeast(0L)
    if (d < 60L) return "только что"
    if (d < 3600L) return "${d / 60} мин назад"
    if (d < 86400L) return "${d / 3600} ч назад"
    return "${d / 86400} дн назад"
}

// Prefer the track already known to the library; otherwise build one from the JSON (Social.kt).
private fun trackOf(o: JSONObject): Track = Library.track(o.optInt("id")) ?: Track(
    o.optInt("id"),
    o.str("title"),
    o.str("author"),
    o.str("handle"),
    abs(o.str("cover")),
    abs(o.str("src")),
    o.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it },
    null,
    o.str("genre"),
    o.str("subgenre"),
    0,
    false
)
