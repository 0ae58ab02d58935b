/*
 * Releases an ExoPlayer when a Compose DisposableEffect leaves, detaching its playback listener
 * first.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposer(
    private val player: ExoPlayer,
    private val listener: PlaybackListener,
) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener); player.release() }
}
