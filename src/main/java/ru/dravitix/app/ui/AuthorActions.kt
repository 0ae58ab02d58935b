/*
 * Shows an author's chat, QR, share and order tags in a flow row. The chat tag depends on the
 * signed-in user held in the me state, and the order tag depends on canOrder. Clicks fill the chat
 * draft, switch tabs, show a QR code, share a link or open the order screen.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.json.JSONObject
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Track

// Ряд действий автора: «Написать в чат» (только не себе), QR, «Поделиться»,
// «Заказать песню» (только если заказы доступны).
internal class AuthorActions(
    private val author: JSONObject?, private val name: String, private val handle: String,
    private val context: Context, private val canOrder: Boolean,
    private val tracks: List<Track>, private val me: State<Me?>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Shown only when a user is signed in and the author's uid differs from that user's id; a
        // null author also passes.
        if (me.value != null && (author?.optInt("uid") != me.value?.id))
            Tag("\uD83D\uDCAC Написать в чат", onClick = {
                ChatDraft.text.value = "@$name "
                Nav.clear(); Hangout.part.value = 0; currentTab.value = 2
            })
        // A handle of "@ivan" gives the path "/a/ivan"; only one leading @ is removed.
        Tag("▦ QR", onClick = { Qr.show("/a/" + handle.removePrefix("@"), name) })
        Tag("\uD83D\uDCE4 Поделиться", onClick = {
            context.share(
                name + " — песни на SONGBOOK",
                "https://songbook.example/a/${Uri.encode(handle.removePrefix("@"))}"
            )
        })
        // The order starts with the author's best track id, else the first listed track's id, else
        // null.
        if (canOrder) Tag("\uD83C\uDF81 Заказать песню", onClick = {
            val uid = author!!.optInt("uid")
            Nav.open(Screen.Order(
                uid, name, author.optJSONObject("best")?.optInt("id") ?: tracks.firstOrNull()?.id
            ))
        })
    }
}
