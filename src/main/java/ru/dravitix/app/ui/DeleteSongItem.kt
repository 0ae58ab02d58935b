/*
 * Settings row for deleting the song, whose action removes nothing itself and only stores the key
 * "delete" in the dialog state.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DeleteSongItem(
    private val dialog: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Among these rows, only this one passes danger = true. Its subtitle says votes and
        // comments are kept and the song can be restored with the same Suno link.
        Setting(
            Icons.Filled.Delete,
            "Удалить песню",
            "голоса и комментарии сохранятся — вернуть можно той же ссылкой Suno",
            danger = true
        ) { dialog.value = "delete" }
    }
}
