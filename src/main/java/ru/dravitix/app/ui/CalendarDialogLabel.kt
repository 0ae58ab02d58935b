/*
 * Draws a small spaced caption inside a lazy list item. Its 18 dp start inset lines it up with the
 * horizontal padding of CalendarDialogDayRow.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CalendarDialogLabel(m: String) {
                            Text(
                                m,
                                Modifier.padding(start = 18.dp, top = 12.dp, bottom = 4.dp),
                                color = haze2, fontSize = 12.sp, letterSpacing = 1.sp,
                            )
}
