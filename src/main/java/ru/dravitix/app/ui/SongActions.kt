/*
 * Renders a track's action row only once its JSON is present: a QR button, a system share button
 * and an overflow menu. The menu's open flag and the report flag are MutableState owned by the
 * caller and shared with the menu items.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import org.json.JSONObject
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.str

/** Кнопки действий трека: поделиться QR-кодом, нативное «поделиться»,
 *  меню ещё ([SongMenuItems]). */
class SongActions(
    private val j: JSONObject?,
    private val id: Int,
    private val ctx: Context,
    private val me: State<Me?>,
    private val menu: MutableState<Boolean>,
    private val reportOpen: MutableState<Boolean>,
) {
    @Composable fun Content() {
        // With null JSON nothing is emitted, so the whole row stays empty.
        if (j != null) {
            IconButton(onClick = { Qr.show("/t/$id", j.str("title")) },
                content = { Icon(qrIcon, null) })
            // Share text joins title and author with a dash, e.g. title "A" and author "B" give "A
            // — B", followed by a link built from id.
            IconButton(onClick = {
                share(ctx, j.str("title") + " — " + Track.from(j).author,
                    "https://songbook.example/t/$id")
            }, content = { Icon(shareIcon, null) })
            // The Box gives the dropdown an anchor at the more button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menu.value = true }, content = { Icon(moreIcon, null) })
                // The button sets the caller-owned flag and dismissal clears it; the same flag is
                // also passed to SongMenuItems.
                DropdownMenu(menu.value, { menu.value = false }, containerColor = ink1) {
                    SongMenuItems(j, ctx, id, menu, me, reportOpen)
                }
            }
        }
    }
}
