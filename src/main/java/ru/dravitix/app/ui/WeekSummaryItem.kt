/*
 * Renders the weekly summary as one rounded panel. It shows the user's own counts (heard,
 * completed, likes) and the portal-wide figures (listeners, new tracks and new authors), all read
 * from a single Week. Counts that sit next to a noun go through plural, which receives the
 * singular, few and many Russian forms.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Week

class WeekSummaryItem(
    private val week: Week,
) {
    @Composable
    fun LazyItemScope.Content() {
        Section("Сводка недели")
        // Padding comes both before and after clip and background: the 16dp horizontal inset stays
        // outside the rounded fill, while the 14dp inset sits inside it.
        Column(
            Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(ink1).padding(14.dp)
        ) {
            Text("Ваша неделя", color = haze, fontSize = 13.sp)
            // Only heard is pluralised; completed and likes are printed as bare numbers after
            // their labels.
            Text(
                "послушали ${plural(week.heard, "песню", "песни", "песен")} · " +
                    "дослушали ${week.completed} · ♥ ${week.likes}",
                color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            // The new-authors clause is appended only when newAuthors is above zero, so a week
            // with none ends after the new-songs count; listeners is printed without plural.
            Text(
                "На портале: ${week.listeners} слушателей, ${plural(week.newTracks, "новая песня", "новые песни", "новых песен")}" +
                    if (week.newAuthors > 0) ", ${plural(week.newAuthors, "новый автор", "новых автора", "новых авторов")}" else "",
                color = haze, fontSize = 14.sp,
            )
        }
    }
}
