/*
 * Supplies the parts of the song page that sit outside the player: the header action icons,
 * section headings, a foldable lyrics block, a wrap-around row of tappable labels and a menu-item
 * caption. LyricsCard does not hold its folded state. The caller owns the `all` flag and flips it
 * through onToggle. SongLabels turns each non-blank track attribute into a Tag, and a click on the
 * Tag opens a Find or Similar screen through Nav.
 */
package ru.dravitix.app.ui

// Части страницы песни без плеера: заголовки, текст, метки, подписи меню, иконки шапки.

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Track

// Иконки действий в шапке страницы песни (SongActions).
internal val qrIcon = Icons.Filled.QrCode2
internal val shareIcon = Icons.Filled.Share
internal val moreIcon = Icons.Filled.MoreVert

/** Заголовок раздела на странице песни. */
@Composable
internal fun SectionHead(title: String) =
    Text(title, Modifier.padding(top = 26.dp, bottom = 10.dp), color = paper, fontSize = 20.sp, fontFamily = unbounded)

/** Текст песни: первые строки, по нажатию — весь. */
@Composable
internal fun LyricsCard(text: String?, all: Boolean, onToggle: () -> Unit) {
    // A null text is treated as empty, and "".lines() yields a single empty line, so missing
    // lyrics never fold.
    val lines = text.orEmpty().lines()
    // Folding starts only above LYRICS_FOLD lines, so a text of exactly 8 lines is shown whole
    // with no toggle.
    val fold = lines.size > LYRICS_FOLD
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        // For example, 12 lines folded show the first 8 joined by newlines plus " …", and the
        // toggle below counts the 4 hidden lines.
        Text(if (all || !fold) text.orEmpty() else lines.take(LYRICS_FOLD).joinToString("\n") + " …",
            color = paper, fontSize = 15.sp, lineHeight = 23.sp)
        // The toggle text switches between collapse and the hidden-line count, and onToggle alone
        // decides what `all` becomes.
        if (fold) Text(if (all) "Свернуть" else "Весь текст ↓ · ещё ${plural(lines.size - LYRICS_FOLD, "строка", "строки", "строк")}",
            Modifier.padding(top = 8.dp).clickableNoRipple(onToggle), color = accent, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
    }
}
private const val LYRICS_FOLD = 8

/** Метки песни: жанр, поджанр, темп и стили ведут в «Найти», «Похожие» — в подборку. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SongLabels(t: Track) = FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp)) {
    if (t.genre.isNotBlank()) Tag(t.genre) { Nav.open(Screen.Find(t.genre, null, null)) }
    // The subgenre search also passes the genre, so Find gets both at once.
    if (t.subgenre.isNotBlank()) Tag(t.subgenre) { Nav.open(Screen.Find(t.genre, t.subgenre, null)) }
    // The label shows tempoLabel, while the search gets the rounded bpm, for example 127.6 becomes
    // 128.
    t.bpm?.let { b -> Tag(t.tempoLabel) { Nav.open(Screen.Find(bpm = Math.round(b).toInt())) } }
    // Only the first three style tags get labels, and the Similar tag always comes last.
    for (s in t.styleTags.take(3)) Tag(s) { Nav.open(Screen.Find(null, null, s)) }
    Tag("≈ Похожие") { Nav.open(Screen.Similar(t.id, t.title)) }
}

/** Подпись пункта меню. */
@Composable
internal fun ALabel(text: String) = Text(text, color = paper, fontSize = 15.sp)

