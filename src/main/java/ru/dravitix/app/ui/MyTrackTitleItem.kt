package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.MyTrack

// Строка «Название» в редакторе трека: иконка-карандаш + текущее имя. Тап →
// диалог переименования.
@Composable internal fun LazyItemScope.MyTrackTitleItem(track: MyTrack, dialog: MutableState<String?>) {
    // The "title" key written into dialog must match the key that opens the rename dialog.
    Setting(Icons.Filled.Edit, "Название", track.t.title) { dialog.value = "title" }
}
