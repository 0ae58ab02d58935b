/*
 * Chooses the placeholder text for a list item when the catalog has nothing to show. An active
 * search gets a no-results line; otherwise the text is picked by the selected section string in
 * my.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dravitix.app.net.Track

object CatalogEmptyMessage {
    @Composable
    fun LazyItemScope.Content(needle: String, q: MutableState<String>, my: MutableState<String>, mineList: MutableState<List<Track>?>, ) {
        Text(
            text = if (needle.isNotEmpty()) "Ничего не нашлось по «${q.value.trim()}»"
                   else when {
                       my.value == "unheard" -> "Вы послушали весь каталог! Новые песни появятся здесь, как только авторы их опубликуют."
                       my.value == "likes"   -> "Здесь будут песни, которым вы поставили ♥"
                       my.value == "pl"      -> "В этом плейлисте пока нет песен: ⋮ у песни → «В плейлист…»"
                       my.value == "mine" && mineList.value == null -> "Загружаю…"
                       else -> "Здесь пока пусто"
                   },
            modifier = Modifier.padding(20.dp), color = haze
        )
    }
}
