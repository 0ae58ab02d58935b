/*
 * Holds two stored composable lambdas typed as LazyItemScope content, so each can serve as one
 * lazy-list item. One is a heading block and the other a tinted call-to-action card. The card's
 * button is the only interactive element, and colors come from the shared values paper, haze and
 * accent.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Элементы списка гайдов: заголовок и карточка с призывом загрузить песню.
internal object ComposableSingletonsGuides {
    internal val lambda643840042: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp)) {
            Text(
                "Гайды",
                modifier = Modifier.padding(end = 100.dp).heightIn(min = 40.dp),
                color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "Ответы на частые вопросы о Suno и о портале — по нашим замерам, а не по чужим статьям.",
                color = haze, fontSize = 13.sp
            )
        }
    }

    internal val lambda1630036642: @Composable LazyItemScope.() -> Unit = {
        Column(
            Modifier.padding(top = 24.dp).fillMaxWidth()
                .clip(RoundedCornerShape(18.dp)).background(accent.copy(alpha = 0.10f))
                .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(18.dp)).padding(18.dp)
        ) {
            Text("Скачали песню из Suno? Пусть её слушают",
                color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp)
            Text("Загрузите файл на DRAVITIX — у песни появится своя страница, место в навигаторе и в эфире радио. Бесплатно, права остаются у вас.",
                modifier = Modifier.padding(top = 6.dp), color = haze, fontSize = 14.sp, lineHeight = 20.sp)
            Text("Загрузить свою песню",
                modifier = Modifier.padding(top = 12.dp).clip(RoundedCornerShape(26.dp)).background(accent)
                    .clickable { Nav.clear(); currentTab.value = 4 }.padding(horizontal = 18.dp, vertical = 11.dp),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
