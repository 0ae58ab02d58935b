/*
 * Polls once a second while the scope is active, g still equals Hub.gen and t is still the current
 * track, counting only seconds in which the player is playing. After 30 such seconds it reports
 * the track as heard to the server and to Library.
 */
package ru.dravitix.app.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

/** Прослушано HEARD_MS (30с) реального звучания — учесть трек как прослушанный. */
internal const val HEARD_MS = 30_000

internal suspend fun PlayTrackHeard(
    scope: CoroutineScope, g: Int, t: Track, src: Source,
) {
    var heardMs = 0
    while (scope.isActive && g == Hub.gen && Hub._state.value.track?.id == t.id) {
        delay(1_000)
        if (Hub.player.isPlaying) heardMs += 1_000
        if (heardMs >= HEARD_MS) break
    }
    if (heardMs < HEARD_MS) return
    // A failed post is swallowed, so Library.markHeard still runs.
    runCatching {
        Api.post("/api/tracks/${t.id}/heard" + if (src == Source.Radio) "?src=radio" else "")
    }
    Library.markHeard(t.id)
}
