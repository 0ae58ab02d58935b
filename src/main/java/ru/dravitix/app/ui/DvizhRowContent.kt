/*
 * Renders one row of a lazy list of listening events. The class is used as the item content
 * lambda: it looks up the JSON event by index and lays out a cover, a title, an author, a status
 * line and a listener badge. Taps on the row, the cover and the author run callbacks built from
 * the event's track and remembered per track. For the user's own event, an eye icon runs a toggle
 * built from the scope, the context and the shared data state. The badge is the avatar image if
 * one resolves, else "вы" for the user's own row, else a tinted emoji circle.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

/**
 * The now value is passed to ago for every row, so all rows in one composition measure their age
 * against the same instant.
 */
class DvizhRowContent(
    private val items: List<JSONObject>,
    private val queue: List<Track>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val now: Double,
    private val data: MutableState<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {

@Composable
override fun invoke(itemScope: LazyItemScope, idx: Int) {
                // The idx value must be a valid index into items, because List indexing throws
                // when it is out of range.
                val ev = items[idx]
                // getJSONObject throws if "track" is missing or is not an object, so every event
                // must carry a track.
                val t = ev.getJSONObject("track")
                // The callbacks are keyed on the track object, and on the queue for playback, so
                // they are rebuilt only when those change and not on every recomposition.
                val playTrack: () -> Unit = remember(queue, t) { DvizhTrackPlay(queue, t) }
                val showCard: () -> Unit = remember(t) { DvizhOpenSong(t) }
                val showUser: () -> Unit = remember(t) { DvizhOpenAuthor(t) }
                Row(Modifier.fillMaxWidth().clickable{playTrack()}
                        .padding(horizontal = 16.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the cover runs showCard instead of the row's playTrack, because the
                    // inner clickable consumes the tap.
                    AsyncImage(abs(str(t,"cover")), null,
                        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(ink2).clickableNoRipple(showCard),
                        contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        MarqueeText(str(t,"title"), ru.dravitix.app.ui.paper, 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(str(t,"author"), Modifier.clickableNoRipple(showUser), color = haze, fontSize = 13.sp,
                            maxLines = 1)
                        // optBoolean gives false when "live" is absent, so such events show the
                        // ago text. optDouble gives NaN when "at" is absent, and that NaN is
                        // passed to ago as is.
                        Text(if (ev.optBoolean("live")) "слушает сейчас" else ago(ev.optDouble("at"), now),
                            fontSize = 12.sp, color = if (ev.optBoolean("live")) Color(0xFF4ADE80) else haze2)
                    }
                    // The avatar value is nullable. A null value makes the eye icon show the
                    // hidden state and selects one of the fallback badges below.
                    val avatar = abs(str(ev, "avatar"))
                    val mine = ev.optBoolean("mine")
                    if (mine) {
                        // Управление сокрытием аватара
                        val on = avatar != null
                        // "on" is a remember key, so the lambda is rebuilt and the request
                        // flips the current state.
                        val toggleAvatar: () -> Unit = remember(scope, ctx, on) { DvizhToggleShow(on, scope, ctx, data) }
                        Icon(if (on) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                            if (on) "Скрыть ваш аватар" else "Показать ваш аватар",
                            modifier = Modifier.clip(CircleShape).clickable { toggleAvatar() }.padding(6.dp).size(22.dp),
                            tint = if (on) accent else haze2)
                        Spacer(Modifier.width(2.dp))
                    }
                    // The branches are checked in order. An avatar image always wins, even on the
                    // user's own row, and the "вы" label appears only when the own avatar is
                    // absent.
                    if (avatar != null) {
                        AsyncImage(avatar, if (mine) "Это вы" else "Слушатель", modifier = Modifier.size(30.dp)
                            .clip(CircleShape).background(ink2), contentScale = ContentScale.Crop)
                    } else if (mine) {
                        // Свой, скрытый: подпись «вы»
                        Text("вы", color = haze, fontSize = 13.sp, fontStyle = FontStyle.Italic)
                    } else {
                        // Чужой: цветной круг с эмодзи
                        val a = ev.optJSONObject("anon")
                        // If "anon" is missing, a stranger without an avatar gets no badge at all.
                        if (a != null) {
                            // optInt gives 0 when "h" is missing. Float mod keeps the hue within 0
                            // to 360, for example -30 becomes 330 and 400 becomes 40.
                            val hue = a.optInt("h").toFloat().mod(360f)
                            Box(Modifier.size(30.dp).clip(CircleShape)
                                .background(Color.hsv(hue, 0.7f, 0.5f).copy(alpha = .22f)),
                                contentAlignment = Alignment.Center) {
                                // A missing or blank "e" field falls back to the headphone emoji.
                                Text(str(a,"e").ifBlank {"🎧"}, fontSize = 15.sp)
                            }
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    // This icon has no click handler of its own, so a tap on it is handled by the
                    // row and runs playTrack.
                    Icon(Icons.Filled.PlayArrow, "Слушать", tint = accent)
                }
            }
}
