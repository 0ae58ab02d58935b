/*
 * Draws the battles screen header as a column: a bold title, a short description, an 8 dp gap and
 * a clickable call-to-action line. The click checks whether me is null. A signed-in user opens
 * Screen.BattleNew. Otherwise a short toast is shown, Nav.clear runs and currentTab is set to 4.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.auth.Me

@Composable
internal fun BattlesHeader(standalone: Boolean, me: Me?, ctx: Context) {
        Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp)) {
            // In standalone mode the title keeps 100 dp free on its right and is at least 40 dp
            // tall; otherwise it gets no extra modifier.
            Text("Батлы", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = paper, modifier = if (standalone) Modifier.padding(end = 100.dp).heightIn(min = 40.dp) else Modifier)
            Text("Автор вызывает автора: неделя голосов, голос один и его можно поменять. Проголосовали — объясните, почему лучше.", fontSize = 13.sp, color = haze)
            Spacer(Modifier.height(8.dp))
            Text(
                "Бросить вызов →",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = accent,
                modifier = Modifier.clickableNoRipple {
                    if (me != null) Nav.open(Screen.BattleNew())
                    else {
                        // ctx is used only here, to show the toast.
                        Toast.makeText(ctx, "Войдите — вызов бросает автор", Toast.LENGTH_SHORT).show()
                        // Nav.clear runs before currentTab changes, so the tab switch happens
                        // after the navigation reset.
                        Nav.clear()
                        currentTab.value = 4
                    }
                },
            )
        }
}
