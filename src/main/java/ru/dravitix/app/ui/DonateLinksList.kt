/*
 * Renders one removable pill per entry in the donate array and, while fewer than three exist, a
 * pill that opens the "donate" dialog. Removal posts the remaining URLs to /api/me/donate through
 * settingsPut.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.net.str

@Composable
internal fun DonateLinksList(
    m: JSONObject,
    scope: CoroutineScope,
    ctx: Context,
    rev: MutableState<Int>,
    dialog: MutableState<String?>,
) {
    val donate = m.optJSONArray("donate")
    // A missing array gives length 0, so the map body never runs and the !! cannot fail.
    val items = (0 until (donate?.length() ?: 0)).map { donate!!.getJSONObject(it) }
    for (d in items) {
        val label = d.str("label").ifBlank { d.str("kind") }
        // Identity comparison drops only the tapped entry, even when two entries share a URL.
        Pill("♥ $label  ×", on = false, onClick = {
            // Removing a link re-sends the remaining list
            val links = items.filter { it !== d }.map { it.str("url") }
            settingsPut(scope, ctx, rev, "/api/me/donate", JSONObject().put("links", JSONArray(links)), "Ссылка убрана")
        })
    }
    if (items.size < 3) Pill("+ ссылка на донат", on = true, onClick = { dialog.value = "donate" })
}
