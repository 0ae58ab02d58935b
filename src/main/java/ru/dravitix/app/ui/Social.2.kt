/*
 * Builds the friends feed screen: it adds rows to a lazy list from a JSONObject feed response and
 * sends listening-visibility settings to the server. The row builder reads two Compose states. One
 * is the Boolean "commit card dismissed" flag, read and written through dvizhScreenLambda7 and
 * dvizhScreenLambda8. The other is the feed JSON state that gets refreshed. Each server write is a
 * PUT to /api/me/listening. After a successful PUT, the code fetches /api/dvizh again and hands
 * the result to dvizhScreenLambda4 with the feed state.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api

private fun dvizhScreenLambda3(state: MutableState<JSONObject>): JSONObject = state.value

// ============ /dvizh — лента друзей ============
/** Рычаг «Ваш аватар виден в ленте на /dvizh»: сохраняет настройку и перезагружает ленту. */
private fun dvizhScreenSetShow(scope: CoroutineScope, ctx: Context, state: MutableState<JSONObject>, v: Boolean) = scope.launch {
    runCatching {
        // Only the "show" flag is sent here. A failure in this call skips the feed reload and
        // shows the exception message in a long toast.
        Api.call("/api/me/listening", "PUT", Api.json(JSONObject().put("show", v)))
    }.onSuccess {
        Toast.makeText(ctx, if (v) "Ваш аватар виден в ленте — без имени" else "Аватар скрыт: для других вы значок", Toast.LENGTH_SHORT).show()
        // The nested runCatching means a failed reload is ignored without any toast. The earlier
        // success toast has already been shown by then.
        runCatching { Api.call("/api/dvizh") }.onSuccess { dvizhScreenLambda4(state, it) }
    }.onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
}

/**
 * Reads the dismissed flag. The settings card is shown only while this returns false.
 */
private fun dvizhScreenLambda7(state: MutableState<Boolean>): Boolean = state.value

private fun dvizhScreenLambda8(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun dvizhScreenLambda30Lambda29(
    obj: JSONObject,
    list: List<JSONObject>,
    state: MutableState<Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    pp: SharedPreferences,
    state1: MutableState<JSONObject>,
    tracks: List<JSONObject>,
    v: Double,
    lazyColumn: LazyListScope,
) {
            lazyColumn.item {
                Text("Движ", style = MaterialTheme.typography.headlineSmall)
            }
            // The radio card appears only when the response has a "radio" object. An empty "genre"
            // turns the caption into the plain on-air label without a genre.
            val r = obj.optJSONObject("radio")
            if (r != null) {
                lazyColumn.item {
                    CommunityCard(
                        "📻 «${r.optString("name")}»",
                        r.optString("now"),
                        if (r.optString("genre").isEmpty()) "в эфире" else "● в эфире · ${r.optString("genre")}",
                        r,
                    )
                }
            }
            // Карточка настройки видимости: пока её не скрыли и звук или аватар ещё не открыты
            val me = obj.optJSONObject("me")
            // The card needs a "me" object, an undismissed card, and at least one of "show" or
            // "avatar" still false. For example, show=true with avatar=false still shows it.
            if (me != null && !dvizhScreenLambda7(state) && (!me.optBoolean("show") || !me.optBoolean("avatar"))) {
                lazyColumn.item {
                    ListeningCommitCard(me) { show, avatar ->
                        scope.launch {
                            runCatching {
                                Api.call(
                                    "/api/me/listening",
                                    "PUT",
                                    Api.json(JSONObject().put("show", show).put("anonymous", avatar)),
                                )
                            }
                                .onSuccess {
                                    Toast.makeText(
                                        ctx,
                                        if (!show) "Ваш звук невидим для других"
                                        else if (!avatar) "Ваш аватар и группа видны в ленте" else "Ваш аватар виден в ленте — без имени",
                                        Toast.LENGTH_SHORT,
                                    )
                                        .show()
                                    // The dismissal is persisted in preferences and then mirrored
                                    // into the state. Recomposition then drops the card without
                                    // waiting for the reload.
                                    pp.edit().putBoolean("dvizh_commit_hidden", true).apply()
                                    dvizhScreenLambda8(state, true)
                                    runCatching { Api.call("/api/dvizh") }.onSuccess { dvizhScreenLambda4(state1, it) }
                                }
                                .onFailure {
                                    Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show()
                                }
                        }
                        Unit
                    }
                }
            }
            // The placeholder row is added only for an empty list. items() below then adds no
            // rows.
            if (list.isEmpty()) lazyColumn.item {
                Text(
                    "Тихо… никто ничего не послушал. Включите «делиться своим звуком» в тбилисском рычаге — и ваните друзьям, что вы туту.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The key joins the "at" double and the track id as text, so at=1.5 and id=42 give
            // "1.542". getJSONObject throws JSONException when "track" is missing.
            lazyColumn.items(list, key = { "${it.optDouble("at")}${it.getJSONObject("track").optInt("id")}" }) { o ->
                val tr = o.getJSONObject("track")
                val who = o.optString("who")
                // An empty "who" gives the generic label with no time. Otherwise frTime formats
                // "at" after the name.
                val name = if (who.isEmpty()) "Кто-то в Тбилиси" else "$who · ${frTime(o.optDouble("at"))}"
                // indexOf returns -1 when tr is not in tracks, and coerceAtLeast turns that into
                // index 0.
                MiniTrack(tr, tracks, tracks.indexOf(tr).coerceAtLeast(0)) {
                    Surface(
                        Modifier.padding(start = 10.dp).clip(CircleShape),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Text(
                            who.firstOrNull()?.uppercase() ?: "~",
                            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Text(name, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp))
                }
            }
}
