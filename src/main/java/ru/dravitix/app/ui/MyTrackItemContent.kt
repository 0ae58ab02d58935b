/*
 * Renders one of the user's own songs as a lazy-list item. From top to bottom it shows a tappable
 * cover that opens the image picker, then the title and stats, optional AI-score and TriV rating
 * lines, status and tempo cards, action pills, a progress row and at most one status alert. The
 * launchers and the three `MutableState` holders come from the caller. The screen shares them with
 * this item: `busy` supplies the progress text, while `releaseAfter` and `dialog` go to the link
 * hint.
 */
package ru.dravitix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.collections.listOf
import ru.dravitix.app.net.MyTrack
import ru.dravitix.app.player.Hub

/**
 * The class implements a composable function of `LazyItemScope`, so an instance can be passed
 * where lazy-item content is expected. Every input comes through the constructor, and `id` is the
 * song id used for every navigation to the song page.
 */
internal class MyTrackItemContent(
    private val track: MyTrack,
    private val pickCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val id: Int,
    private val busy: MutableState<String?>,
    private val pickAudio: ManagedActivityResultLauncher<String, Uri?>,
    private val releaseAfter: MutableState<Boolean>,
    private val dialog: MutableState<String?>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // The cover spans 72% of the row and has aspect ratio 0.75, so height is width divided by
        // 0.75. A 216dp-wide cover is therefore 288dp tall. The `ink2` background shows wherever
        // no image is drawn.
        Box(
            Modifier
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = track.t.cover,
                contentDescription = "Обложка",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .aspectRatio(0.75f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(ink2)
                    .clickable {
                        // A tap opens the system photo picker limited to images. The chosen `Uri`
                        // goes to whatever callback was registered with `pickCover`, not back to
                        // this item.
                        pickCover.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
            )
        }
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(track.t.title, color = paper, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            // Plays, votes and completions are printed as they stand, separated by two spaces.
            Text(
                "🎧 ${track.t.plays}  ♥ ${track.t.votes}  дослушали ${track.t.completions}",
                color = haze,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
            // This line appears only when `aiScore` is non-null. For example, a score of 87, place
            // 3 and total 40 give "Балл ИИ 87 · 3-е место из 40 →".
            track.aiScore?.let {
                Text(
                    "Балл ИИ $it · ${track.aiPlace}-е место из ${track.aiTotal} →",
                    color = accent,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .clickable { Nav.song(id) }
                )
            }
            if (track.trvN > 0) {
                // When `trvN` is positive but there is no average, only the count is shown.
                // Otherwise the average is followed by whatever `plural` returns for `trvN` and
                // the three Russian word forms.
                val line = when (val avg = track.trvAvg) {
                    null -> "★ ТриВ: оценили ${track.trvN} — средняя от трёх оценок"
                    else -> "★ ТриВ $avg · ${plural(
                        track.trvN,
                        "оценка",
                        "оценки",
                        "оценок"
                    )}"
                }
                // Both rating lines end in an arrow and open the same song page through
                // `Nav.song(id)`.
                Text(
                    "$line →",
                    color = Color(0xFFFDE047),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .clickable { Nav.song(id) }
                )
            }
            Spacer(Modifier.height(6.dp))
            StatusChips(track)
            TempoCard(track.t)
            // `optJSONObject` yields null when "master" is absent or is not an object, so
            // `MasterCard` must accept null.
            MasterCard(track.j.optJSONObject("master"))
        }
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // "Listen" appears only when the song has a file. It plays a one-song queue starting
            // at index 0.
            if (track.hasFile) {
                PillAction(
                    label = "Слушать",
                    icon = Icons.Filled.PlayArrow,
                    onClick = {
                        Hub.playQueue("Моя песня", listOf(track.t), 0)
                    }
                )
            }
            PillAction(
                label = "Страница песни",
                icon = Icons.Filled.OpenInNew,
                onClick = { Nav.song(id) }
            )
        }
        // `busy.value` is read once, so the null check and the displayed text use the same value.
        // Reading it here also makes this item recompose when the caller sets or clears it.
        val running = busy.value
        if (running != null) {
            Row(
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    color = accent,
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(10.dp))
                Text(running, color = paper, fontSize = 14.sp)
            }
        }
        when {
            // The `when` shows only the first matching alert, so being blocked outranks a missing
            // file, which outranks being unlisted. A blocked, unlisted song shows only the
            // moderator alert. A song matching none of the three shows no alert.
            track.blocked -> Alert(
                text = "Песню снял модератор — её не видно никому, кроме вас. Причину мы написали вам на почту.",
                color = Color(0xFFFF6B6B)
            )
            !track.hasFile -> Alert(
                text = "Песня не звучит: Suno закрыл доступ к своим файлам. Скачайте песню в Suno (⋯ → Download → MP3 или WAV) и загрузите её сюда.",
                color = warn,
                hint = MyTrackAudioHint(pickAudio)
            )
            // With a non-null `releaseAt`, the text gives the release time through `whenText`.
            // Otherwise it explains the link-only state. Either way, the hint receives the
            // caller's `releaseAfter` and `dialog` states.
            track.unlisted -> Alert(
                text = track.releaseAt?.let {
                    "Песня выйдет в каталог ${whenText(it)}. До этого она «только по ссылке»."
                } ?: "Песня «только по ссылке»: её нет в навигаторе, эфире и чарте, страница открывается у тех, кому вы дали ссылку.",
                color = warn,
                hint = MyTrackLinkHint(releaseAfter, dialog)
            )
        }
    }
}
