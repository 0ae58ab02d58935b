/*
 * Polls the player position every 250 ms and measures it from `from`. At 3 s past it, a shown
 * event is posted once; at 12 s, Hub.stepScan moves the scan on by one. The loop exits early if
 * the scope is cancelled or g no longer equals Hub.gen.
 */
package ru.dravitix.app.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

/** Скан с точки from: через 3с звучания отметить показ, через 12с перейти к следующей точке. */
internal suspend fun scanAtLoop(
    scope: CoroutineScope, g: Int, from: Long, s: Source.Scan, t: Track,
) {
    if (!scope.isActive || g != Hub.gen) return
    delay(250)
    var head = false
    while (true) {
        val pos = Hub.player.currentPosition
        // head makes the post fire only once. For example, with from 12 000 and pos 15 000 the gap
        // is 3 000.
        if (!head && pos - from >= 3_000L) {
            head = true
            // Launched separately so the network call does not hold up the polling.
            scope.launch { Api.post("/api/tracks/${t.id}/scan?ev=shown") }
        }
        if (pos - from >= 12_000L) { Hub.stepScan(g, s, 1); return }
        if (!scope.isActive || g != Hub.gen) return
        delay(250)
    }
}
