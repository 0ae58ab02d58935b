/*
 * Builds the karaoke vocals row, whose subtitle walks through the upload and sync stages and whose
 * action depends on whether vocals exist.
 */
package ru.dravitix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.MyTrack

class VocalsSettingItem(
    private val track: MyTrack,
    private val pickVocals: ManagedActivityResultLauncher<String, Uri?>,
    private val dialog: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The branches are checked in order, so missing vocals wins over missing timings. A null
        // syncQ counts as 1.0, which makes it "ready" with no percentage.
        val state = when {
            !track.hasVocals -> "не загружен · подсветка строк по всему миксу"
            // With timings present, a syncQ of 0.2 means the highlighting failed. A value of 0.874
            // rounds to 87 and shows " (87%)". Exactly 0.25 still counts as ready.
            !track.hasTimings -> "загружен · подсветка считается"
            (track.syncQ ?: 1.0) < 0.25 -> "загружен · подсветка не получилась"
            else -> "загружен · подсветка готова" + (track.syncQ?.let { " (${Math.round(it * 100)}%)" } ?: "")
        }
        Setting(Icons.Filled.Mic, "Вокал для караоке", state) {
            // With vocals already uploaded, the action opens the "vocals" dialog instead of the
            // picker. Without them, it launches the audio picker directly.
            if (track.hasVocals) dialog.value = "vocals" else pickVocals.launch("audio/*")
        }
    }
}
