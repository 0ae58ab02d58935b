/*
 * Keeps Compose state in step with an ExoPlayer: isPlaying changes go to playing, and any playback
 * error calls onFail. The first time playback ends with sound on, the player restarts from the
 * beginning, muted and repeating.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VisitCirclePlayerListener(
    private val player: ExoPlayer,
    private val sound: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val onFail: () -> Unit
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Видео со звуком доиграло один раз -> дальше по кругу, но уже без звука.
        if (state == Player.STATE_ENDED && sound.value) {
            // Cleared first, so the sound check stops any later end from repeating this switch.
            sound.value = false
            player.volume = 0f
            player.repeatMode = Player.REPEAT_MODE_ONE
            player.seekTo(0)
            player.play()
        }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }
    override fun onPlayerError(error: PlaybackException) {
        onFail()
    }
}
