/*
 * Lists each entry of the JSON "sources" array as a bullet showing its title and handle, then
 * shows a checkbox row bound to the shared foreignOk state.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import org.json.JSONObject

import ru.dravitix.app.net.str

@Composable
internal fun PublishSourcesContent(f: JSONObject, foreignOk: MutableState<Boolean>) {
    // A missing "sources" array gives a range of zero, so the !! inside map runs only when srcs is
    // non-null; a blank title falls back to a fixed word.
    val srcs = f.optJSONArray("sources")
    (0 until (srcs?.length() ?: 0)).map { srcs!!.getJSONObject(it) }.forEach { s ->
        Text("• «${s.str("title").ifBlank { "песня" }}» — @${s.str("handle")}",
            color = Paper, fontSize = 14.sp)
    }
    // Tapping anywhere on the row flips the same state the checkbox writes, so the text and the
    // box stay in sync.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable { foreignOk.value = !foreignOk.value }) {
        Checkbox(checked = foreignOk.value, onCheckedChange = { foreignOk.value = it },
            colors = CheckboxDefaults.colors(checkedColor = Accent))
        Text("Автор оригинала разрешил", color = Paper, fontSize = 14.sp)
    }
}
