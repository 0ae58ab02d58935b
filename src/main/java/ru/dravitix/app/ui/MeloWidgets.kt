/*
 * Supplies the small building blocks of the listener cabinet: counter tiles, hint text, horizontal
 * rows of song cards, playlist covers made from track covers, the author's weekly report card and
 * a formatter for minutes and hours. Covers are resolved through Library.track. Taps on a card or
 * on the weekly top song hand control back through callbacks or Nav.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import org.json.JSONObject
import ru.dravitix.app.net.Card
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.str

// Плитки, ряды карточек и обложки кабинета слушателя.

/** Плитка-счётчик: крупное число и подпись. */
@Composable
internal fun Stat(modifier: Modifier, value: String, label: String, onClick: () -> Unit) = Column(
    modifier.clip(RoundedCornerShape(14.dp)).background(ink1).clickable(onClick = onClick).padding(12.dp),
) {
    // The value is cut to one line and the label to two.
    Text(value, color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    Text(label, color = haze2, fontSize = 12.sp, maxLines = 2)
}

@Composable
internal fun Hint(text: String) = Text(text, color = haze2, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))

/** Ряд карточек песен; нажатие отдаёт номер карточки. */
@Composable
internal fun CardRow(cards: List<Card>, onClick: (Int) -> Unit) = LazyRow(
    contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
) {
    // Each card reports its index in cards, not its id; callers map it back, as playCards does.
    itemsIndexed(cards) { i, c ->
        Column(Modifier.width(112.dp).clickable { onClick(i) }) {
            AsyncImage(c.cover, null, Modifier.size(112.dp).clip(RoundedCornerShape(12.dp)).background(ink2), contentScale = ContentScale.Crop)
            Text(c.title, color = paper, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(c.author, color = haze2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Обложка плейлиста: четыре обложки его песен, меньше четырёх — первая. */
@Composable
internal fun PlCover(ids: List<Int>, size: Dp) = Box(
    Modifier.size(size).clip(RoundedCornerShape(10.dp)).background(ink2), contentAlignment = Alignment.Center,
) {
    // Ids with no known track or no cover are dropped and repeats removed, so the count is of
    // distinct covers. Example: five songs sharing three covers give the single first cover, not a
    // grid.
    val covers = ids.mapNotNull { Library.track(it)?.cover }.distinct()
    // Four or more covers fill a 2 × 2 grid of half-size tiles, using the first four.
    if (covers.size >= 4) Column {
        covers.take(4).chunked(2).forEach { row ->
            Row { row.forEach { AsyncImage(it, null, Modifier.size(size / 2), contentScale = ContentScale.Crop) } }
        }
    }
    else if (covers.isNotEmpty()) AsyncImage(covers[0], null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    else Text("♪", color = haze2, fontSize = 20.sp)
}

/** Неделя автора: прослушивания, слушатели и «Нравится» его песен, самая слушаемая. */
@Composable
internal fun WeekCard(week: JSONObject) {
    Section("Ваши песни за неделю")
    Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ink1).padding(14.dp)) {
        // optInt gives 0 for a missing key, so an empty report reads «0 прослушиваний · 0
        // слушателей · ♥ 0».
        Text("${plural(week.optInt("plays"), "прослушивание", "прослушивания", "прослушиваний")} · " +
            "${plural(week.optInt("listeners"), "слушатель", "слушателя", "слушателей")} · ♥ ${week.optInt("likes")}",
            color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The top song line appears only when the report has a top object, and its tap opens that
        // song's page by id.
        week.optJSONObject("top")?.let { t ->
            Text("Чаще всего — «${t.str("title")}»: ${t.optInt("plays")} →", color = haze, fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp).clickableNoRipple { Nav.song(t.optInt("id")) })
        }
    }
}

/** Длительность звучания: «45 мин», «3 ч 20 мин». */
internal fun humanDur(sec: Double): String {
    // Minutes are rounded first. Example: 12000 s gives 200 min, «3 ч 20 мин»; 7200 s gives «2 ч»
    // with no minutes part; 3570 s rounds 59.5 up to 60 and gives «1 ч».
    val m = (sec / 60).roundToInt()
    return if (m < 60) "$m мин" else "${m / 60} ч" + if (m % 60 > 0) " ${m % 60} мин" else ""
}

/** Шрифт с засечками для кнопки удаления. */
internal val Scherif = FontFamily.Serif

