/*
 * Turns chat messages into feed rows: a day divider, an unread marker and a message bubble, with
 * the helpers those rows need. The plain functions map raw values to display forms (a user id to a
 * fixed colour, an ISO day to a Russian label, seconds to a clock time, a body to highlighted or
 * linkified text). The composables only read them. MessageRow draws one Msg from its fields and
 * holds no message data. It reports every user action through its callback parameters. The only
 * state it keeps is whether its menu is open and how far the row has been swiped.
 */
package ru.dravitix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.MsgTrack

// Строки ленты чата: разделитель дня, линия непрочитанного, сообщение; аватар, цвета ников,
// подписи дат, пункты меню сообщения и сниппет найденного.

private val NICKS = listOf(0xFFF472B6, 0xFFA78BFA, 0xFF60A5FA, 0xFF34D399, 0xFFFBBF24, 0xFFF87171, 0xFF2DD4BF, 0xFFFB923C)

/** Цвет ника: у каждого пользователя свой, один и тот же везде. */
fun nickColor(uid: Int): Color = Color(NICKS[Math.floorMod(uid, NICKS.size)])

/**
 * Genitive month names, indexed by monthValue - 1, because LocalDate months run from 1 to 12.
 */
private val MONTHS = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
    "сентября", "октября", "ноября", "декабря")

/** «Сегодня», «Вчера», «12 марта», в другом году — «12 марта 2024». */
fun dayLabel(day: String): String {
    // LocalDate.parse accepts only ISO yyyy-MM-dd, so any other string is shown unchanged rather
    // than failing.
    val d = runCatching { LocalDate.parse(day) }.getOrNull() ?: return day
    val today = LocalDate.now()
    // when compares dates by equality, so only exactly today or exactly one day back get the
    // words. Any other date, past or future, gets day and month, plus the year when it differs
    // from the current one.
    return when (d) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}" + if (d.year != today.year) " ${d.year}" else ""
    }
}

/** Время сообщения «14:05» (at — секунды). */
fun hhmm(at: Double): String = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date((at * 1000).toLong()))

/** Круглая аватарка; без фото — первая буква имени на цвете ника. Видеовизитка обводится кольцом. */
@Composable
fun Avatar(url: String?, name: String, id: Int, size: Dp, modifier: Modifier = Modifier) {
    // Every Avatar collects the same Zoom.avv flow and passes it to visitRing together with the
    // user id.
    val avv = Zoom.avv.collectAsState().value
    // visitRing sits before size and clip in the chain, so the circular clip does not apply to it.
    // The fill is the nick colour at 35% alpha, so the initial's background matches the user's
    // name colour.
    Box(modifier.visitRing(id, avv).size(size).clip(CircleShape).background(nickColor(id).copy(alpha = .35f)),
        contentAlignment = Alignment.Center) {
        // The initial scales with the avatar: 42% of 34 dp gives about 14.3 sp. An empty name
        // gives an empty text.
        if (url != null) AsyncImage(url, name, contentScale = ContentScale.Crop, modifier = Modifier.size(size))
        else Text(name.take(1).uppercase(), color = paper, fontSize = (size.value * .42f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun DayPill(day: String) = Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
    // RoundedCornerShape(50) is 50 percent of the height, which turns the label into a pill.
    Text(dayLabel(day), color = haze, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(50))
        .background(ink1).padding(horizontal = 12.dp, vertical = 4.dp))
}

@Composable
internal fun UnreadLine() = Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically) {
    // The two 1 dp lines share the leftover width equally by weight, which keeps the label
    // centred.
    Box(Modifier.weight(1f).height(1.dp).background(accent.copy(alpha = .5f)))
    Text("Новые сообщения", color = accent, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp))
    Box(Modifier.weight(1f).height(1.dp).background(accent.copy(alpha = .5f)))
}

/** Пункт меню сообщения. */
@Composable
internal fun MenuItem(icon: ImageVector, text: String, onClick: () -> Unit) =
    DropdownMenuItem(text = { Text(text, color = paper) }, onClick = onClick,
        leadingIcon = { Icon(icon, null, tint = haze) })

/** Быстрая реакция в меню: эмодзи и, если есть, число; выбранная — в рамке акцента. */
@Composable
internal fun Reaction(emoji: String, n: Int?, selected: Boolean, onClick: () -> Unit) =
    Text(emoji + (n?.let { " $it" } ?: ""), fontSize = 20.sp, color = paper,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .border(1.dp, if (selected) accent else Color.Transparent, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))

/** Найденное: кусок текста вокруг первого совпадения, слова поиска выделены. */
fun findSnip(body: String, terms: List<String>): AnnotatedString {
    // Matching runs on the lowercased body, so it ignores case only when the terms are already
    // lowercase. Terms are not lowercased here.
    val low = body.lowercase()
    // Empty terms are skipped because indexOf("") would return 0. The earliest hit wins, and with
    // no hit the window starts at 0.
    val first = terms.mapNotNull { t -> low.indexOf(t).takeIf { t.isNotEmpty() && it >= 0 } }.minOrNull() ?: 0
    val from = (first - 40).coerceAtLeast(0)
    // The window runs from 40 characters before the first hit to 140 after it. For example, a hit
    // at 100 in a 500-character body gives 60 to 240, and in a 150-character body it gives 60 to
    // 150.
    val to = (first + 140).coerceAtMost(body.length)
    // An ellipsis marks each trimmed side, and newlines become spaces so the snippet stays on one
    // line.
    val s = (if (from > 0) "…" else "") + body.substring(from, to).replace('\n', ' ') + if (to < body.length) "…" else ""
    // The added ellipsis shifts positions, so highlights are searched again in the final snippet
    // instead of reusing first.
    val ls = s.lowercase()
    return buildAnnotatedString {
        append(s)
        // The empty-term filter is required here: with an empty t, i + t.length would never
        // advance and the loop would not end.
        terms.filter { it.isNotEmpty() }.forEach { t ->
            var i = ls.indexOf(t)
            while (i >= 0) {
                addStyle(SpanStyle(color = paper, fontWeight = FontWeight.Bold, background = accent.copy(alpha = .3f)), i, i + t.length)
                // The search resumes after each match, so overlapping occurrences are skipped.
                // "aa" in "aaa" highlights only the first two letters.
                i = ls.indexOf(t, i + t.length)
            }
        }
    }
}

/** Текст сообщения: упоминания @имя — цветом акцента. */
private fun bodyText(body: String) = buildAnnotatedString {
    append(body)
    // A mention is @ followed by letters, digits, underscore, dot or hyphen, so a trailing dot is
    // included. range.last is inclusive, hence the +1 for addStyle's exclusive end.
    Regex("@[\\p{L}\\p{N}_.-]+").findAll(body).forEach { addStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold), it.range.first, it.range.last + 1) }
}

/** Ролик по ссылке в тексте: карточка и встроенный плеер. */
private fun videoIn(body: String): ChatVid? {
    // Only the first matching link counts. The video id must be exactly 11 characters, and \S*
    // takes the rest of the link into m.value.
    val m = Regex("""https?://(?:www\.|m\.)?(?:youtube\.com/(?:watch\?v=|shorts/)|youtu\.be/)([\w-]{11})\S*""").find(body) ?: return null
    val id = m.groupValues[1]
    // tall is set only for links to the shorts path, and watch or youtu.be links get false.
    return ChatVid("YouTube", "https://www.youtube.com/embed/$id?autoplay=1", m.value,
        "https://i.ytimg.com/vi/$id/hqdefault.jpg", tall = "/shorts/" in m.value)
}

/**
 * Сообщение ленты. Аватар и имя — у первого в серии; свайп вправо — ответить, нажатие — меню.
 * [showName] — вошедший: имя можно нажать (упомянуть, страница автора), есть реакции и ответы.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    m: Msg, isHead: Boolean, isTail: Boolean, showName: Boolean, found: Boolean,
    onReply: (Msg) -> Unit, onEdit: (Msg) -> Unit, onSend: (Msg, Int) -> Unit, onReport: (Msg) -> Unit,
    onInput: (String) -> Unit, onWho: (Msg) -> Unit, onViewer: (String) -> Unit, onMedia: (MsgTrack) -> Unit,
    onScroll: (Int) -> Unit, onJump: (Int) -> Unit,
) {
    // Each row keeps its own menu flag, so opening one message's menu leaves the others closed.
    val menu = remember { mutableStateOf(false) }
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val dx = remember { Animatable(0f) }
    // The reply threshold is 72 dp in pixels, for example 216 px at density 3.
    val trigger = with(LocalDensity.current) { 72.dp.toPx() }
    // Dragging works only when showName is true. A reply fires only if the offset reached the
    // threshold when the finger lifts, and resetOffset runs after every drag either way.
    Row(
        Modifier.fillMaxWidth().background(if (found) accent.copy(alpha = .16f) else Color.Transparent)
            .offset { IntOffset(dx.value.roundToInt(), 0) }
            .draggable(rememberDraggableState { d -> scope.launch { snapOffsetWithinTrigger(dx, d, trigger) } },
                Orientation.Horizontal, enabled = showName,
                onDragStopped = { if (dx.value >= trigger) onReply(m); resetOffset(dx) })
            .padding(start = 10.dp, end = 14.dp, top = if (isHead) 8.dp else 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 36 dp box is kept even without an avatar, so the later bubbles of a series line up
        // under the first.
        Box(Modifier.width(36.dp)) {
            if (isHead) Avatar(m.avatar, m.author, m.uid, 34.dp, Modifier.clickable {
                // Writing to the author is offered only to a signed-in viewer on someone else's
                // message.
                val write = if (showName && !m.mine) ({ onInput(m.author) }) else null
                // onWho runs only when Zoom.menu returns false.
                if (!Zoom.menu(m.uid, m.avatar, m.author, m.handle, write)) onWho(m)
            })
        }
        Box {
            // A tap and a long press both open the same menu, and bubbles are capped at 300 dp
            // wide.
            Column(
                Modifier.padding(start = 6.dp).widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (m.mine) ink2 else ink1)
                    // мне адресовано — упоминание или ответ на моё
                    .border(1.dp, if (m.toMe) accent.copy(alpha = .6f) else Color.Transparent, RoundedCornerShape(14.dp))
                    .combinedClickable(onLongClick = { menu.value = true }) { menu.value = true }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) {
                // The name is tappable only when showName is set, and otherwise gets a plain
                // Modifier.
                if (isHead) Text(m.author, color = nickColor(m.uid), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = if (showName) Modifier.clickable { onWho(m) } else Modifier)
                // Tapping the quoted reply asks the list to scroll to the quoted message by its
                // id.
                m.reply?.let { q ->
                    Column(Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x14FFFFFF))
                        .clickable { onScroll(q.id) }.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        Text(q.author, color = haze, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(q.body, color = haze2, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // coerceAtLeast(1) keeps a zero width or height from making a zero or infinite
                // ratio. A 1600×900 image gives about 1.78, and 0×0 gives 1. A blank body falls
                // back to "Картинка" as the description.
                m.image?.let { img ->
                    AsyncImage(img.url, m.body.ifBlank { "Картинка" }, contentScale = ContentScale.Crop,
                        modifier = Modifier.padding(vertical = 4.dp).widthIn(max = 240.dp)
                            .aspectRatio(img.w.coerceAtLeast(1).toFloat() / img.h.coerceAtLeast(1)).clip(RoundedCornerShape(10.dp))
                            .clickable { onViewer(img.url) })
                }
                if (m.body.isNotBlank()) Text(bodyText(m.body), color = paper, fontSize = 15.sp, lineHeight = 20.sp)
                // The first video link also gets a card, while the link itself stays in the text
                // above.
                videoIn(m.body)?.let { ChatVideoCard(it, 260.dp) }
                m.track?.let { t -> TrackLine(t) { onMedia(t) } }
                // The poll gets empty lambdas for its two callbacks, so those actions do nothing
                // from the feed.
                m.poll?.let { p -> PollView(m, p, showName, Modifier.fillMaxWidth(), {}, {}) }
                m.pollOf?.let { id ->
                    Text("к голосованию →", color = haze, fontSize = 12.sp, textDecoration = TextDecoration.Underline,
                        modifier = Modifier.padding(top = 4.dp).clickable { onJump(id) })
                }
                Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // my is 1 for the viewer's like and -1 for a dislike, and only that counter is
                    // drawn in the brighter colour. Zero counts are hidden.
                    if (m.likes > 0) Text("👍 ${m.likes}", color = if (m.my == 1) paper else haze, fontSize = 12.sp)
                    if (m.dislikes > 0) Text("👎 ${m.dislikes}", color = if (m.my == -1) paper else haze, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f, fill = false))
                    Text((if (m.edited) "изменено · " else "") + hhmm(m.at), color = haze2, fontSize = 11.sp)
                }
            }
            // The menu is anchored to the Box around the bubble, and dismissing it clears the
            // row's flag.
            DropdownMenu(menu.value, { menu.value = false }, containerColor = ink1) {
                MessageMenuItems(showName, m, onReply, onInput, clip, onEdit, onReport, onSend, menu)
            }
        }
    }
}

/** Песня, приложенная к сообщению: обложка, название, автор; нажатие — слушать. */
@Composable
private fun TrackLine(t: MsgTrack, onPlay: () -> Unit) = Row(
    Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp)).background(Color(0x14FFFFFF)).clickable(onClick = onPlay)
        .padding(6.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    AsyncImage(t.cover, null, contentScale = ContentScale.Crop, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)))
    // The 180 dp cap makes long titles and authors ellipsize on one line.
    Column(Modifier.padding(horizontal = 8.dp).widthIn(max = 180.dp)) {
        Text(t.title, color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(t.author, color = haze, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The arrow is only a glyph, and the whole row is the click target for playback.
    Text("▶", color = accent, fontSize = 18.sp, modifier = Modifier.padding(end = 6.dp))
}
