/*
 * Draws the persistent player bar and its small helpers from shared player state. Pult collects
 * Hub.state, draws nothing while no source is set, and takes its layout from the Source subtype.
 * Queue sources get a link row above the cover and a row of mode toggles and transport buttons
 * below it. Every other source puts its label beside the cover and its transport buttons at the
 * end of the same row. Playback position comes from rememberProgress, which polls Hub.player on a
 * timer. Taps go to Hub commands, FullPlayer.open, TrackSheet, Locate and DonCache.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Library
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState
import ru.dravitix.app.player.Source
import ru.dravitix.app.player.isAir

/** Polls the player twice a second: current position to duration (negative duration reads as 0). */
@Composable
fun rememberProgress(): Pair<Long, Long> {
    // produceState starts at 0 to 0 and runs this loop in a coroutine tied to the composition.
    // Leaving the composition cancels the coroutine at delay, so the loop needs no exit condition.
    val progress by produceState(0L to 0L) {
        while (true) {
            val dur = Hub.player.duration
            // Only the duration is clamped; a reported duration of -5 becomes 0, while the
            // position is passed through unchanged.
            value = Hub.player.currentPosition to dur.coerceAtLeast(0L)
            delay(500)
        }
    }
    return progress
}

/**
 * Pult — the persistent player bar: seek strip, source label, cover, title and
 * transport controls. Tapping the cover or the title opens the full player.
 */
@Composable
fun Pult(modifier: Modifier = Modifier) {
    val s by Hub.state.collectAsStateWithLifecycle()
    // Returning here skips every state read and child below, so nothing is drawn until a source
    // exists.
    val src = s.source ?: return
    val track = s.track
    val (pos, dur) = rememberProgress()
    // Computed once per recomposition. It picks the label tint, disables seeking and hides the
    // skip buttons for non-queue sources.
    val isAir = src.isAir()

    Column(modifier.fillMaxWidth().background(ink2)) {
        // Scan shows a plain strip instead of a seek bar.
        if (src is Source.Scan) {
            // A fixed 2 dp strip, the same height as the collapsed SeekBar, so the bar does not
            // change height between sources.
            Box(Modifier.fillMaxWidth().height(2.dp).background(ink1))
        } else {
            // Seeking is disabled for on-air sources, though the current position is still drawn.
            SeekBar(pos, dur, enabled = !isAir, height = 2.dp, expandedHeight = 14.dp, trackColor = ink1)
        }
        val me by Session.me.collectAsStateWithLifecycle()
        val liked by Library.liked.collectAsStateWithLifecycle()
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // Queue: a full-width row above the cover with the source label, the
        // track actions and the links "в ленту" / "к песне".
        if (src is Source.Queue) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(start = 12.dp, end = 6.dp, top = 6.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the label all the width left over by the menu and the two
                // links, so a long queue name is cut with an ellipsis instead of pushing the links
                // off screen.
                Text(
                    sourceLabel(src), Modifier.weight(1f),
                    color = haze2, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Track actions menu.
                track?.let { t ->
                    Box(
                        Modifier.padding(start = 6.dp).size(30.dp)
                            .clip(RoundedCornerShape(50)).background(ink1)
                            .clickableNoRipple { TrackSheet.show(t) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.MoreVert, "Действия с песней",
                        Modifier.size(18.dp), tint = paper) }
                }
                // Does the same as tapping the cover or the title: it sets the shared
                // FullPlayer.open flag.
                TopLink(Icons.Filled.ViewDay, "В ленту") { FullPlayer.open.value = true }
                // When no track is loaded the tap does nothing, because Locate.go needs a track
                // id.
                TopLink(Icons.Filled.MyLocation, "К песне") { track?.let { Locate.go(it.id) } }
            }
        }
        // Queue sources already have rows above and below, so this row uses 2 dp of top padding
        // and none at the bottom; other sources use 8 dp on both sides.
        Row(
            Modifier.fillMaxWidth()
                .padding(start = 10.dp, end = 4.dp, top = if (src is Source.Queue) 2.dp else 8.dp, bottom = if (src is Source.Queue) 0.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ink1 background fills the 44 dp rounded square even when track is null and the
            // model is null.
            AsyncImage(
                model = track?.cover, contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp))
                    .background(ink1)
                    .clickableNoRipple { FullPlayer.open.value = true },
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the text block take the space between the cover and the buttons, and
            // the whole block opens the full player when tapped.
            Column(Modifier.weight(1f).clickableNoRipple { FullPlayer.open.value = true }) {
                // Outside the queue the source label sits above the title;
                // on-air sources tint it with the accent.
                if (src !is Source.Queue) {
                    Text(
                        sourceLabel(src), color = if (isAir) accent else haze2,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // The placeholder text is shown while the state has a source but no track yet.
                MarqueeText(track?.title ?: "Настраиваемся…", paper, 14.sp,
                    fontWeight = FontWeight.SemiBold)
                track?.let { Text(it.author, color = haze, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // Donate circle, shown only when there is an offer for this track.
            val alope = donateFirst(track)
            // Tapping the circle passes the offer, the track's userId and id, and the literal
            // "app" to DonCache.open.
            if (alope != null) BearCircle(34.dp, Modifier.padding(horizontal = 4.dp)) {
                DonCache.open(ctx, alope, track!!.userId, track.id, "app")
            }
            // Like button, only for signed-in users.
            if (me != null && track != null) IconButton(onClick = {
                scope.launch { Library.toggleLike(ctx, track) }
            }) {
                // Membership is checked by track id against the liked collection, so the icon
                // recomposes whenever Library.liked emits. The toggle runs in the remembered scope
                // and is cancelled if the bar leaves composition.
                val on = track.id in liked
                Icon(
                    if (on) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    "Мне нравится", tint = if (on) accent else haze,
                )
            }
            if (src !is Source.Queue) {
                // Only Scan sources get this button, which calls Hub.listenFull; Mood and Radio
                // fall through to the plain transport buttons.
                if (src is Source.Scan) TextButton(onClick = { Hub.listenFull() }) {
                    Text("● В ЭФИРЕ", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // On-air sources cannot be skipped.
                if (!isAir) IconButton(onClick = { Hub.prev() }) { Icon(Icons.Filled.SkipPrevious, "Предыдущий", tint = paper) }
                PlayPause(s)
                if (!isAir) IconButton(onClick = { Hub.next() }) { Icon(Icons.Filled.SkipNext, "Следующий", tint = paper) }
                IconButton(onClick = { Hub.stop() }) { Icon(Icons.Filled.Stop, "Стоп", tint = paper) }
            }
        }
        // Queue: mode toggles and transport controls below the cover.
        if (src is Source.Queue) {
            // Collected only inside the queue branch. Mode values are compared as raw strings, so
            // "shuffle" and "repeat" must match what Hub emits.
            val modeLive by Hub.queueMode.collectAsStateWithLifecycle()
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically) {
                // Each toggle sends the same string whether it is lit or not, so turning a mode
                // off is left to Hub.setQueueMode.
                ModeIcon(Icons.Filled.Shuffle, "Вперемешку", modeLive == "shuffle") { Hub.setQueueMode("shuffle") }
                IconButton(onClick = { Hub.prev() }) { Icon(Icons.Filled.SkipPrevious, "Предыдущий", tint = paper) }
                PlayPause(s)
                IconButton(onClick = { Hub.next() }) { Icon(Icons.Filled.SkipNext, "Следующий", tint = paper) }
                ModeIcon(Icons.Filled.RepeatOne, "Повторять трек", modeLive == "repeat") { Hub.setQueueMode("repeat") }
                IconButton(onClick = { Hub.stop() }) { Icon(Icons.Filled.Stop, "Стоп", tint = paper) }
            }
        }
    }
}

/** Small pill-shaped navigation link with an accent-tinted icon. */
@Composable
private fun TopLink(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Modifier order matters here. The first padding is an outer margin outside the clip. The last
    // padding comes after clickable, so the whole pill, including its inner padding, takes the
    // tap.
    Row(
        Modifier.padding(start = 6.dp).clip(RoundedCornerShape(50))
            .background(ink1)
            .clickableNoRipple(onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description on the icon, because the label text next to it already names the
        // link.
        Icon(icon, null, Modifier.size(15.dp), tint = accent)
        Spacer(Modifier.width(5.dp))
        Text(label, color = paper, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Play/pause button. While the player is loading and not yet playing, a
 *  progress ring spins around it; the button stays tappable. */
@Composable
private fun PlayPause(s: HubState) {
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        // The ring is drawn first, so the IconButton sits on top of it and stays tappable. Once
        // playing turns true the ring hides even if loading is still set.
        if (s.loading && !s.playing) {
            CircularProgressIndicator(Modifier.size(36.dp), color = accent, strokeWidth = 2.dp)
        }
        // Hub.toggle is called even while loading; the icon and its description follow s.playing
        // only.
        IconButton(onClick = { Hub.toggle() }) {
            Icon(
                if (s.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (s.playing) "Пауза" else "Играть",
                modifier = Modifier.size(30.dp), tint = paper,
            )
        }
    }
}

/** Round toggle for a queue mode; [on] tints the disc and the icon with the accent. */
@Composable
private fun ModeIcon(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    // When on, the disc uses the accent colour at 22% alpha and the content description gains ":
    // включено", so screen readers announce the state.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(50))
            .background(if (on) accent.copy(alpha = 0.22f) else ink1)
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, if (on) "$label: включено" else label, Modifier.size(22.dp),
        tint = if (on) accent else haze2) }
}

/** Short label describing where playback comes from. */
fun sourceLabel(src: Source): String = when (src) {
    is Source.Mood -> if (src.air) "● MD · МУД ${src.level}" else "МУД · ${src.level}"
    is Source.Scan -> "СКАНЕР · ${src.index + 1} из ${src.tracks.size}"
    // Radio is matched as a single object by equality. The Scan branch above shows a 1-based
    // position, so index 0 with 5 tracks reads "СКАНЕР · 1 из 5". The when has no else, so any new
    // Source subtype needs its own branch here.
    Source.Radio -> "● В ЭФИРЕ"
    is Source.Queue -> src.name.uppercase()
}

/**
 * The section padding is added after the caller's modifier, so any size or offset the caller sets
 * applies outside the 16 by 10 dp padding.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

