/*
 * Cleanup for a Compose DisposableEffect: when the effect leaves composition, it detaches the
 * listener and then releases the player.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VisitCircleDisposable(private val player: ExoPlayer, private val listener: VisitCirclePlayerListener):
    DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
