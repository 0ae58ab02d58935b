/*
 * Builds two pieces of an author's home screen inside a lazy list. AuthorHomeItemContent reads the
 * profile list from a State and the current user's JSON from a MutableState, so changes to either
 * recompose the block. The block shows a row per profile, which opens the author page or shares
 * it, then a summary card, then profile settings rows and an add-song button. It only writes
 * shared state by setting nameDlg to true. AuthorHomeTracksContent draws one track row per lazy
 * index. Both Content functions are LazyItemScope extensions, so they are meant to be called from
 * a lazy list item.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.net.SunoProfile
import ru.dravitix.app.net.str
import kotlin.text.isBlank
import kotlin.text.removePrefix
import ru.dravitix.app.net.MyTrack

internal class AuthorHomeItemContent(
    private val profiles: State<List<SunoProfile>?>,
    private val ctx: Context,
    private val meJ: MutableState<JSONObject?>,
    private val nameDlg: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
                // A null list is treated like an empty one, so no profile rows are drawn and
                // ShownCard is skipped, but the settings and add-song parts still render.
                val list = profiles.value
                Column(
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    (list ?: emptyList()).forEach { p ->
                        val open = remember(p) { { Nav.author(p.handle) } }
                        // The open action is remembered per profile, so each row keeps the same
                        // click lambda across recompositions until its profile object changes.
                        Row(
                            Modifier
                                .padding(vertical = 4.dp)
                                .clickableNoRipple(open),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AsyncImage(
                                model = p.avatar,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(36.dp).clip(CircleShape).background(ink2),
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(p.name, color = paper, fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold)
                                // The leading @ is stripped and then added back, so handles stored
                                // as "@abc" or "abc" both display as "@abc".
                                Text(
                                    "@" + p.handle.removePrefix("@") + " · страница автора →",
                                    color = haze2, fontSize = 12.sp,
                                )
                            }
                            // Keyed on the profile and context so the share lambda is rebuilt only
                            // when either changes. The handle without @ is percent-encoded with
                            // Uri.encode before being appended to the page address. The text goes
                            // out as a plain-text ACTION_SEND wrapped in a chooser.
                            val sharePage = remember(p, ctx) { {
                                val url = "https://songs.example/a/" +
                                    Uri.encode(p.handle.removePrefix("@"))
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT,
                                        "${p.name} — песни на DRAVITIX\n$url")
                                }
                                ctx.startActivity(Intent.createChooser(send, "Поделиться"))
                                Unit
                            } }
                            // Padding is applied after clickable, so the tap target stays 44dp
                            // while the icon itself is drawn in the remaining 22dp (44 minus 11 on
                            // each side).
                            Icon(
                                Icons.Filled.Share, "Поделиться страницей автора",
                                tint = paper,
                                modifier = Modifier.size(44.dp).clip(CircleShape)
                                    .clickable(onClick = sharePage).padding(11.dp),
                            )
                        }
                    }
                    // The card is shown only when the list is both non-null and has at least one
                    // profile.
                    list?.takeIf { it.isNotEmpty() }?.let { ShownCard(it) }

                    // Настройки профиля автора
                    meJ.value?.let { m ->
                        val an = m.optJSONObject("author_name")?.str("name") ?: ""
                        // The length of this text is shown in the About row, so an about text of
                        // 120 characters reads "заполнено · 120 зн. · изменить".
                        val ab = m.str("about")
                        // A missing avatar_video object yields null, which the video row shows as
                        // the prompt to record one.
                        val av = m.optJSONObject("avatar_video")
                        Column(
                            Modifier.padding(top = 10.dp).fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp)).background(ink1)
                                .padding(vertical = 4.dp),
                        ) {
                            // These remembered lambdas have no keys; they only capture fields and
                            // constant screens, so reusing them across recompositions keeps the
                            // same behaviour.
                            val nm = remember { { nameDlg.value = true } }
                            // When author_name or its name is missing, an is empty and the row
                            // shows the hint text instead.
                            ProfRow("Имя автора", an.ifBlank { "как в профиле Suno · задать одно имя" }, nm)
                            val ab2 = remember { { Nav.open(Screen.EditText("about")) } }
                            ProfRow("Об авторе",
                                if (ab.isBlank()) "+ рассказать о себе"
                                else "заполнено · ${ab.length} зн. · изменить", ab2)
                            // optBoolean returns false for a missing key, so the video row appears
                            // only when the server explicitly allows it. Its status checks null
                            // first, then the hidden flag, then falls back to the existing-video
                            // text.
                            if (m.optBoolean("avatar_video_can")) {
                                val video = remember { { Nav.open(Screen.Settings) } }
                                ProfRow("Видеовизитка",
                                    if (av == null) "+ записать кружок"
                                    else if (av.optBoolean("hidden")) "скрыто по жалобе"
                                    else "есть · изменить", video)
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // The full-width button opens the publish screen. Its corner radius of 26dp is
                    // half its 52dp height, which makes the ends fully round.
                    val add = remember { { Nav.open(Screen.Publish) } }
                    Row(
                        Modifier.fillMaxWidth().height(52.dp)
                            .clip(RoundedCornerShape(26.dp)).background(accent)
                            .clickable(onClick = add),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Icon(Icons.Filled.Add, null, tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("Добавить песню", color = Color.White, fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
    }
}

// авторский кабинет
internal class AuthorHomeTracksContent(private val items: List<MyTrack>) {
  /**
   * The index comes from the lazy list and must be within items, otherwise items[index] throws.
   * The click action is remembered per track object, so it is rebuilt only when the row's track
   * changes.
   */
  @Composable fun LazyItemScope.Content(index: Int) {
    val track = items[index]
    val onClick = remember(track) { OpenTrackAction(track) }
    MyTrackRow(track, onClick)
  }
}
