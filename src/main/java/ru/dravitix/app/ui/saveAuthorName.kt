package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author

// Сохраняет авторское имя (или стирает его — пустая строка) и перезагружает
// профили и треки. Ошибка перезагрузки не мешает показать итог сохранения.
internal suspend fun saveAuthorName(
    v: String,
    ctx: Context,
    meRev: MutableState<Int>
) {
    runCatching {
        Api.call(
            "/api/me/author-name",
            method = "PUT",
            body = Api.json(JSONObject().put("name", v.trim()))
        )
    }.onSuccess {
        // Bumped before the reloads, so it changes even when they fail.
        meRev.value++
        runCatching {
            // Reload errors are swallowed here so the toast below still reports the successful
            // save.
            Author.loadProfiles()
            Author.loadTracks()
        }
        toast(
            ctx,
            if (v.isBlank()) "Под песнями снова имена профилей Suno"
            else "Имя автора сохранено — оно под всеми вашими песнями"
        )
    }.onFailure { if (it is CancellationException) throw it; toast(ctx, it.message) }
}
