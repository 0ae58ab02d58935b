/*
 * Shows the settings row for the track's own song file, and its action starts the audio picker it
 * was given.
 */
package ru.dravitix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.runtime.Composable
import ru.dravitix.app.net.MyTrack

class AudioFileSettingItem(
    private val track: MyTrack,
    private val pickAudio: ManagedActivityResultLauncher<String, Uri?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // hasFile changes only the subtitle ("own file · replace" or "not uploaded"), so the
        // action is the same whether or not a file already exists.
        Setting(Icons.Filled.AudioFile, "Файл песни", if (track.hasFile) "свой файл · заменить" else "не загружен") {
            pickAudio.launch("audio/*")
        }
    }
}
