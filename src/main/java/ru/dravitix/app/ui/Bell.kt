package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

object Bell {
    private val _state = MutableStateFlow(BellState())
    val state: StateFlow<BellState> = _state

    fun from(o: JSONObject?) {
        // A null or unauthenticated payload resets every counter to defaults.
        if (o == null || !o.optBoolean("authenticated")) { _state.value = BellState(); return }
        _state.value = BellState(
            news = o.optInt("news"),
            newsOff = o.optBoolean("news_off"),
            mentions = o.optInt("mentions"),
            battles = o.optInt("battles"),
            week = o.str("week"),
            weekSeen = o.str("week_seen"),
            fans = o.optInt("fans"),
            fansHidden = o.str("fans_hidden"),
            newsHidden = o.str("news_hidden"),
        )
    }

    fun update(f: (BellState) -> BellState) { _state.value = f(_state.value) }

    /** PUT /api/me/prefs с переданными настройками; ошибки запроса игнорируются. */
    suspend fun put(vararg kv: Pair<String, Any?>) {
        // A null value is sent as JSON null, because org.json drops a key put with plain null.
        val o = JSONObject(); kv.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        try {
            Api.call("/api/me/prefs", method = "PUT",
                     body = Api.json(JSONObject().put("prefs", o)))
        } catch (_: Throwable) {}
    }

    /** Отмечает текущую неделю просмотренной локально и на сервере. */
    suspend fun weekSeen() {
        val w = _state.value.week
        // Local state changes before the request so the marker clears at once; put swallows
        // errors, so a failed request leaves the week seen only locally.
        if (!w.isBlank() && w != _state.value.weekSeen) {
            update { it.copy(weekSeen = w) }
            put("week_seen" to w)
        }
    }
}

/** Счётчики колокола из /api/auth/me; weekNew — сводка недели ещё не открыта. */
data class BellState(
    val news: Int = 0,
    val newsOff: Boolean = false,
    val mentions: Int = 0,
    val battles: Int = 0,
    val week: String = "",
    val weekSeen: String = "",
    val fans: Int = 0,
    val fansHidden: String = "",
    val newsHidden: String = "",
    val weekNew: Boolean = week.isNotBlank() && week != weekSeen,
) {
    /** Всего сигналов для значка: новости не считаются, если их выключили. */
    val total: Int get() = (if (newsOff) 0 else news) + mentions + battles + fans + (if (weekNew) 1 else 0)
}
