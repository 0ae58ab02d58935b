/*
 * Draws one tappable calendar day row in a lazy list, with the day label on the left and the day's
 * message count on the right. Tapping anywhere on the row reports the day string back through
 * onPick.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CalendarDialogDayRow(onPick: (String) -> Unit, day: String, n: Int) {
                            // clickable comes before padding, so the padded area is part of the
                            // touch target.
                            Row(
                                Modifier.fillMaxWidth().clickable { onPick(day) }
                                    .padding(horizontal = 18.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // weight(1f) lets the label take all the free width, which pushes
                                // the count Text to the right edge.
                                Text(dayLabel(day), Modifier.weight(1f), color = paper, fontSize = 15.sp)
                                // Passes n with the three Russian forms of "message" so that
                                // plural can pick the right one.
                                Text(plural(n, "сообщение", "сообщения", "сообщений"),
                                    color = haze2, fontSize = 13.sp)
                            }
}
