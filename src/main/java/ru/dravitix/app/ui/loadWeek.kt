package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Author

// Загружает сводку недели в week и отмечает её просмотренной.
internal suspend fun loadWeek(week: MutableState<JSONObject?>) {
    // On failure week stays unchanged and nothing is marked seen.
    runCatching { Author.week() }
        .onSuccess { week.value = it; Bell.weekSeen() }
}
