/*
 * Renders one removable pill per entry in the socials array and, while fewer than six exist, a
 * pill that opens the "social" dialog. Removal posts the remaining URLs to /api/me/socials through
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
internal fun SocialLinksList(
    m: JSONObject,
    scope: CoroutineScope,
    ctx: Context,
    rev: MutableState<Int>,
    dialog: MutableState<String?>,
) {
    val socials = m.optJSONArray("socials")
    // A missing array gives length 0, so the map body never runs and the !! cannot fail.
    val items = (0 until (socials?.length() ?: 0)).map { socials!!.getJSONObject(it) }
    for (s in items) {
        val label = s.str("label").ifBlank { s.str("kind") }
        // Identity comparison drops only the tapped entry, even when two entries share a URL.
        Pill("$label  ×", on = false, onClick = {
            // Removing a link re-sends the remaining list
            val links = items.filter { it !== s }.map { it.str("url") }
            settingsPut(scope, ctx, rev, "/api/me/socials", JSONObject().put("links", JSONArray(links)), "Ссылка убрана")
        })
    }
    if (items.size < 6) Pill("+ ссылка на соцсеть", on = true, onClick = { dialog.value = "social" })
}
