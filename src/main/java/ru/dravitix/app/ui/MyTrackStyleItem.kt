/*
 * Shows the track's style text as a setting row; tapping stores "style" in the shared dialog
 * state.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sell
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.MyTrack

// Строка «Стили»: значение обрезается до 80 символов. Тап → диалог стилей.
@Composable internal fun LazyItemScope.MyTrackStyleItem(track: MyTrack, dialog: MutableState<String?>) {
    // The fallback comes before take(80), so a 200-character style shows only its first 80
    // characters.
    Setting(Icons.Filled.Sell, "Стили", track.t.style.ifBlank { "нет" }.take(80)) { dialog.value = "style" }
}
