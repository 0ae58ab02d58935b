package ru.dravitix.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import ru.dravitix.app.net.RadioNow
import ru.dravitix.app.net.Track

/** Теги-плашки трека: батл, жанр, поджанр, темп, похожие, стили. */
class TrackTags(
    private val now: RadioNow?,
    private val track: Track,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Трек сейчас в батле — дорожка ведёт в голосование за него.
        now?.battle?.let { b ->
            Tag("🥊 В батле — голосуйте", highlighted = true) { Nav.open(Screen.Battle(b)) }
        }
        // A null or blank genre gives no tag.
        if (!track.genre.isNullOrBlank()) Tag(track.genre) {
            Nav.open(Screen.Find(track.genre, null, null))
        }
        if (!track.subgenre.isNullOrBlank()) Tag(track.subgenre) {
            // The subgenre search keeps the genre, so results stay inside it.
            Nav.open(Screen.Find(track.genre, track.subgenre, null))
        }
        if (track.bpm != null) {
            // Темп — тег, ведущий в «Найти» с подборкой по этому BPM.
            Tag(track.tempoLabel) {
                // BPM is rounded to the nearest whole number, e.g. 127.6 becomes 128.
                Nav.open(Screen.Find(bpm = Math.round(track.bpm!!).toInt()))
            }
        }
        // «Похожие» — всегда.
        Tag("≈ Похожие") { Nav.open(Screen.Similar(track.id, track.title)) }
        // Первые три стилевые метки трека.
        for (s in track.styleTags.take(3)) {
            // Стилевой тег — в «Найти» с подборкой по этому стилю.
            Tag(s) { Nav.open(Screen.Find(null, null, s)) }
        }
    }
}
