/*
 * Renders a lazy-list card that points the listener to songs they have not heard yet. It shows a
 * count line, up to four cover thumbnails, a call-to-action line and a note on what counts as
 * heard. Tapping anywhere on the card sets the shared `Library.openUnheard` flag and sets
 * `currentTab` to 1.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Listener

// Карточка «Вы ещё не слушали» — ссылка в каталог ровно на неслушанные треки.
@Composable
internal fun LazyItemScope.UnheardItem(listener: Listener) {
    Section("Вы ещё не слушали")
    // Modifier order matters here: the outer padding makes a margin outside the card, `clip` comes
    // before `background` so the fill is rounded, and `clickable` comes before the inner padding
    // so the padded area is tappable too.
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(Ink1)
            .clickable { Library.openUnheard.value = true; currentTab.value = 1 }
            .padding(12.dp)
    ) {
        // `listener.unheard` is passed to `plural` along with three phrase forms, and the chosen
        // form is followed by the fixed suffix.
        Text(
            "${listener.unheard.plural("песня ждёт", "песни ждут", "песен ждут")} вас в каталоге",
            color = Paper, fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
        // The Row is skipped entirely when there are no items, so an empty list leaves no blank
        // 10dp strip.
        if (listener.unheardItems.isNotEmpty()) {
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // `take(4)` caps the covers at four, and `weight(1f)` splits the width equally
                // among them. With two items, each cover gets half the width minus the 8dp gap.
                // `aspectRatio` then derives the height as 4/3 of that width.
                listener.unheardItems.take(4).forEach { c ->
                    AsyncImage(
                        model = c.cover, contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .weight(1f).aspectRatio(3f / 4f)
                            .clip(RoundedCornerShape(8.dp)).background(Ink2)
                    )
                }
            }
        }
        Text(
            "Слушать непрослушанные →",
            color = Accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 10.dp)
        )
        // This only displays the 30-second rule; the card itself does not check it.
        Text(
            "Прослушанной считаем песню, которую вы слушали, войдя в аккаунт, от 30 секунд.",
            color = Haze2, fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
