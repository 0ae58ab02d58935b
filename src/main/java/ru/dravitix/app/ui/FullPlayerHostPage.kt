/*
 * Picks what one page of the full-player pager shows: page 0 is the track card with its vote,
 * lyrics, close and comments handlers, and any other page is the karaoke stage driven by position,
 * duration and playing state.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.HubState

@Composable
private fun FullPlayerHostPage(
    pagerScope: PagerScope,
    page: Int,
    track: Track,
    counter: String,
    me: State<Me?>,
    scope: CoroutineScope,
    ctx: Context,
    pager: PagerState,
    sp: SpecLive,
    pos: Long,
    dur: Long,
    hub: State<HubState>,
    liked: State<Set<Int>>,
    cmtCount: androidx.compose.runtime.MutableState<Int>,
    showCmts: androidx.compose.runtime.MutableState<Boolean>,
    kar: androidx.compose.runtime.MutableState<Kar>,
) = when (page) {
    // 0 — карточка трека (FeedSlide), остальные страницы — SingStage.
    0 -> {
        // Keyed on the State holder, not its value, so login is checked at tap time; a guest
        // triggers close(), Nav.clear() and tab 4, and a failed vote shows its message in a toast.
        val onVote = remember(me, scope, ctx) {
            { tr: Track ->
                if (me.value == null) { close(); Nav.clear(); currentTab.value = 4 }
                else scope.launch { runCatching { Library.vote(tr.id) }.onFailure { t -> Toast.makeText(ctx, t.message, Toast.LENGTH_SHORT).show() } }
                Unit
            }
        }
        // Animates the pager to page 1, the first karaoke page.
        val onScrollLyrics = remember(scope, pager) { { scope.launch { pager.animateScrollToPage(1) }; Unit } }
        FeedSlide(track = track, counter = counter,
            playing = hub.value.playing, liked = liked.value,
            isLoggedIn = me.value != null, onVote = onVote, onScrollLyrics = onScrollLyrics,
            onClose = ::close,
            comments = cmtCount.value, onComments = { showCmts.value = true })
    }
    else -> SingStage(track, kar.value, sp, hub.value.playing, pos, dur)
}
