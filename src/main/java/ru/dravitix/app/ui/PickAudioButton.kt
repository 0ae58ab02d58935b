package ru.dravitix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Ведёт в системный выбор аудиофайла. */
@Composable
internal fun PickAudioButton(pickAudio: ManagedActivityResultLauncher<String, Uri?>) {
    val onClick = remember(pickAudio) { { pickAudio.launch("audio/*"); Unit } }
    PillAction("Загрузить файл", true, Icons.Filled.AudioFile, onClick)
}
