package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import ru.dravitix.app.net.Author

// Создание нового альбома из выбранных треков. После успеха alb фиксируется
// на созданном имени.
internal suspend fun createAlbum(
    name: String,
    ids: List<Int>,
    ctx: Context,
    alb: MutableState<String?>
) {
    // On failure alb keeps its previous value and only the exception message is shown.
    runCatching { Author.makeAlbum(name, ids) }
        .onSuccess {
            alb.value = name
            toast(ctx, "Альбом «$name» создан")
        }
        .onFailure { if (it is CancellationException) throw it; toast(ctx, it.message) }
}
