/*
 * Draws the header of a song screen from a Track plus the raw JSON it came with. The Track
 * supplies the cover, title, author, stats and playback data. The JSON supplies the mix contents
 * and the author_new, mine, suno_url and descr fields. hubState and isCurrent together decide the
 * play button's icon and action, and meState decides whether the like button calls onLike or sends
 * the user to another tab. Navigation, sheets, rating and editing are started from click handlers
 * that call Nav, TrackSheet, Rate and Zoom by name, so the only thing remembered here is the Suno
 * link handler.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.keyRu
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState

// Шапка экрана песни: обложка, название, автор, статистика, кнопки и описание.
// onLike выполняет лайк, когда пользователь вошёл.
@Composable
internal fun LazyItemScope.SongItemContent(
    track: Track,
    json: JSONObject,
    context: Context,
    id: Int,
    isCurrent: Boolean,
    meState: State<Me?>,
    hubState: State<HubState>,
    on: Boolean,
    onLike: (Track) -> Unit,
) {
                val cover = track.cover
                // Square cover: aspectRatio(1f) makes the height equal the full width, Crop fills
                // it, and the Ink2 background shows through until the image draws.
                AsyncImage(
                    model = cover, contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(18.dp)).background(
                        Ink2))
                Spacer(Modifier.height(16.dp))
                // An explicit track gets "  (!)" appended to its title, and also gets the warning
                // banner further down.
                Text(track.title + (if (track.explicit) "  (!)" else ""), color = Paper,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // Если это микс — показываем бейдж
                if (track.isMix) {
                    MixChip(Modifier.padding(top = 6.dp))
                    // Состав микса — список из mix_songs.
                    val mixSongs = json.optJSONArray("mix_songs")
                    // A missing or empty mix_songs array shows neither the heading nor any rows,
                    // so a mix with no list shows only the chip.
                    if (mixSongs != null && mixSongs.length() > 0) {
                        Text("Звучат песни:",
                            color = Haze, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 8.dp))
                        for (i in 0 until mixSongs.length()) {
                            val ms = mixSongs.getJSONObject(i)
                            // optInt returns 0 when "tid" is absent, and the check below treats
                            // that as "not linkable".
                            val tid = ms.optInt("tid")
                            // For example, a base entry with title "A" and author "B" renders as
                            // «A» — B (основа).
                            val line = "«${ms.str("title")}» — ${ms.str("author")}" +
                                        (if (ms.optBoolean("base")) " (основа)" else "")
                            Text(line, color = Accent, fontSize = 14.sp, maxLines = 2,
                                modifier = Modifier.padding(top = 3.dp).clickableNoRipple {
                                    // Navigation happens only when the entry has a positive tid
                                    // and a non-blank handle; otherwise the tap is silently
                                    // ignored.
                                    if (tid > 0 && ms.str("handle").isNotBlank()) Nav.song(tid)
                                })
                        }
                    }
                }
                if (track.explicit) {
                    Text(
                        "18+ · В песне есть ненормативная лексика. Материал не предназначен для несовершеннолетних.",
                        color = Color(0xFFFBBF24), fontSize = 13.sp, lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp)).background(Color(0x1FFBBF24))
                            .padding(horizontal = 12.dp, vertical = 8.dp))
                }
                Spacer(Modifier.height(8.dp))
                // Tapping anywhere in the row opens the author. The avatar has its own handler,
                // which first tries Zoom.menu and falls back to the author screen only when that
                // returns false.
                Row(Modifier.clickableNoRipple { Nav.author(track.handle) },
                    verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model = track.authorAvatar, contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(30.dp).clip(CircleShape).background(Ink2)
                            .clickableNoRipple { if (!Zoom.menu(track.userId, track.authorAvatar, track.author, track.handle)) Nav.author(track.handle) })
                    Spacer(Modifier.width(9.dp))
                    // weight(1f) gives the name column all width left after the 30dp avatar and
                    // the 9dp spacer, so long names wrap to two lines and then end with an
                    // ellipsis.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(track.author, color = Accent, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // optBoolean defaults to false, so the "новый автор" line appears only
                        // when the flag is present and true.
                        if (json.optBoolean("author_new"))
                            Text("новый автор", color = Haze2, fontSize = 13.sp, maxLines = 1)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // listOfNotNull drops the duration entry when duration is 0 or less. The value is
                // multiplied by 1000 before fmtTime. For example, 120 plays, 7 votes, 30
                // completions and duration 0 render as "🎧 120   ♥ 7   дослушали 30".
                Text(listOfNotNull(
                    "\uD83C\uDFA7 ${track.plays}", "♥ ${track.votes}",
                    "дослушали ${track.completions}",
                    track.duration.takeIf { it > 0 }?.let { fmtTime((it * 1000).toLong()) }).joinToString("   "),
                    color = Haze, fontSize = 14.sp)
                // BPM + тональность — под строкой статистики.
                track.bpm?.let { b ->
                    val ru = keyRu(track.mkey)
                    // The BPM is rounded to a whole number, so 127.6 shows as "128 BPM". The key
                    // part is appended only when keyRu returns a non-empty string.
                    Text("${Math.round(b)} BPM" + if (ru.isNotEmpty()) " · $ru" else "",
                        color = Haze, fontSize = 14.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
                // Ссылка на оригинал в Suno — только https://suno.com/|ai/.
                json.str("suno_url").takeIf { Regex("^https://(www\\.)?suno\\.(com|ai)/").containsMatchIn(it) }?.let { url ->
                    val openLink = remember(context, url) { {
                        // remember keyed on context and url keeps the same handler across
                        // recompositions. If no activity can handle ACTION_VIEW, the Throwable is
                        // swallowed and the tap does nothing.
                        try { context.startActivity(Intent(
                            Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Throwable) {}
                    } }
                    Text("Эта песня в Suno ↗", color = Haze, fontSize = 14.sp,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.padding(top = 8.dp).clickableNoRipple(openLink))
                }
                Spacer(Modifier.height(16.dp))
                // Play / Pause, лайк и меню — под строкой статистики.
                // Если играет именно этот трек — показываем «Пауза», иначе «Слушать».
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Reading st.value during composition subscribes this block to hubState, so
                    // the icon and label recompose when playback starts or stops.
                    val st = hubState
                    // For the current track a tap toggles the player. For any other track it
                    // starts a new queue with just this track, beginning at index 0.
                    Row(
                        Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(26.dp)).background(Accent)
                            .clickable { if (isCurrent) Hub.toggle() else Hub.playQueue("Песня", listOf(track), 0) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Pause is shown only when this track is current and also playing. A
                        // paused current track shows PlayArrow and "Слушать", and tapping it
                        // toggles playback back on.
                        Icon(if (isCurrent && st.value.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            null, tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text(if (isCurrent && st.value.playing) "Пауза" else "Слушать",
                            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Без входа — переход на вкладку профиля.
                    Box(
                        Modifier.size(52.dp).clip(CircleShape).background(Ink2)
                            .clickable {
                                // Without a signed-in user the back stack is cleared before the
                                // tab changes, and onLike is never called.
                                if (meState.value == null) {
                                    Nav.clear()
                                    currentTab.value = 4
                                } else {
                                    onLike(track)
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The heart only reflects the on flag passed in, so after onLike it
                        // changes only once the caller recomposes with a new value.
                        Icon(if (on) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            "Мне нравится", tint = if (on) Accent else Paper)
                    }
                    Box(
                        Modifier.size(52.dp).clip(CircleShape).background(Ink2)
                            .clickable { TrackSheet.show(track) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.MoreVert, "Ещё", tint = Paper)
                    }
                }
                // optBoolean returns false for a missing "mine", so the rating button is hidden
                // only when the JSON explicitly marks the song as mine.
                if (!json.optBoolean("mine")) {
                    Spacer(Modifier.height(10.dp))
                    GlowButton("★ Оцени ТриВ песни") { Rate.open(track) }
                }
                // songDonate returns the count first and the donors second, but DonateBlock takes
                // donors first; keep the argument order matched when editing either call.
                val (donateCount, donors) = songDonate(track.handle)
                // The donation block is keyed by track.id, while the description editor below uses
                // the screen's id parameter.
                DonateBlock(donors, donateCount, track.id, Modifier.padding(top = 16.dp))
                Spacer(Modifier.height(18.dp))
                SongLabels(track)
                // The mine flag is passed to AboutBlock along with the placeholder and hint texts;
                // an empty "descr" reaches it as whatever json.str returns for a missing key.
                AboutBlock("О песне", json.str("descr"), json.optBoolean("mine"),
                    "+ Добавить описание песни",
                    "О чём песня, как родилась, в каком жанре и для какого настроения. Увидят все, кто откроет песню.") {
                    // The editor is opened for the "descr" field of the song identified by id.
                    Nav.open(Screen.EditText("descr", id))
                }
}
