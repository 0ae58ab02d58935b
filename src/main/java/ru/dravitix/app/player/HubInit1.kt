/*
 * Mirrors player events into Hub state: playing, loading, error and failure streak. For radio it
 * drives heartbeats and rejoins the stream when buffering lasted over 15 seconds.
 */
package ru.dravitix.app.player

import android.os.SystemClock

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import kotlinx.coroutines.launch

/*
 * Слушатель ExoPlayer: состояние воспроизведения, буферизация, ошибки.
 */
internal class HubInit1 : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Hub._state.value = Hub._state.value.copy(playing = isPlaying)
        // Only radio passes playing changes on to Hub.heartbeat.
        if (Hub._state.value.source == Source.Radio) Hub.heartbeat(isPlaying)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // STATE_BUFFERING: запоминаем когда началась буферизация (для авто-перехода радио)
        if (state == Player.STATE_BUFFERING && Hub.bufferingSince == 0L) {
            // Only the first buffering transition is timed; repeats keep the original start.
            Hub.bufferingSince = SystemClock.elapsedRealtime()
        }
        if (state == Player.STATE_READY) {
            Hub._state.value = Hub._state.value.copy(loading = false, error = null)
            Hub.failStreak = 0   // поток ожил — счётчик подряд-ошибок сброшен
            // авто-переход радио: READY пришёл, но буферизация была > 15с — переключаемся
            if (Hub.bufferingSince > 0 && SystemClock.elapsedRealtime() - Hub.bufferingSince > 15_000L) {
                if (Hub._state.value.source == Source.Radio) {
                    // The generation is read before launching, so rejoinRadio gets the value
                    // current at this event.
                    val g = Hub.gen; Hub.scope.launch { Hub.rejoinRadio(g) }
                }
            }
        }
        // Cleared on any other state; buffering from 1000 ms to READY at 21000 ms (20 s) rejoins
        // once.
        if (state != Player.STATE_BUFFERING) Hub.bufferingSince = 0L
        if (state == Player.STATE_ENDED) Hub.onEnded()
    }

    override fun onPlayerError(error: PlaybackException) = Hub.onFailed(error)
}
