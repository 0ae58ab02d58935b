/*
 * Shows the battle's "note" text wrapped in « » guillemets, in the paper color at 16 sp, with 10
 * dp of space below it.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.net.str

@Composable
internal fun BattleNote(b: JSONObject) {
    Text(
        text = "«" + str(b, "note") + "»",
        modifier = Modifier.padding(top = 0.dp, bottom = 10.dp),
        color = paper,
        fontSize = 16.sp,
    )
}
