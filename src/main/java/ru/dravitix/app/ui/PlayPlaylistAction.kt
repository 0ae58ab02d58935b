/*
 * Exposes playing a whole playlist as a () -> Unit, usable directly as a click handler, with the
 * work run inside act.
 */
package ru.dravitix.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Playlist
import ru.dravitix.app.player.Hub

class PlayPlaylistAction(
    private val playlist: Playlist,
    private val scope: CoroutineScope,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        act(scope, context) {
            Library.catalog()
            // Keeps only ids also in okIds, in trackIds order, and starts the queue at position 0.
            Hub.playQueue(playlist.name, Library.tracks(playlist.trackIds.filter { it in playlist.okIds }), 0)
        }
    }
}
