package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps the Compose playing flag in step with the player and rewinds to the start when playback
 * ends.
 */
class PlaybackListener internal constructor(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    override fun onPlaybackStateChanged(state: Int) {
        // дошли до конца — останавливаем и перематываем в начало (иконка вернётся в «play»)
        if (state == Player.STATE_ENDED) { player.pause(); player.seekTo(0) }
    }
}
