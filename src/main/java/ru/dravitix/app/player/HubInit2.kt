package ru.dravitix.app.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// ForwardingPlayer: в эфире убирает перемотку и переходы, радио запускает заново через Hub.
internal class HubInit2(player: ExoPlayer) : ForwardingPlayer(player) {
    private fun radio() = Hub._state.value.source == Source.Radio

    override fun getAvailableCommands(): Player.Commands {
        // Next and previous media item commands are always removed, on air and off.
        val b = super.getAvailableCommands().buildUpon()
            .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        if (Hub._state.value.source?.isAir() == true) {
            b.removeAll(
                Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS
            )
        } else {
            // Off air, next and previous are offered even if the wrapped player lacks them; they
            // go to Hub.next() and Hub.prev().
            b.add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_PREVIOUS)
        }
        return b.build()
    }

    /**
     * This checks the filtered command set, not the wrapped player's own.
     */
    override fun isCommandAvailable(command: Int) = availableCommands.contains(command)

    override fun seekToNext() { if (Hub._state.value.source?.isAir() != true) Hub.next() }
    override fun seekToPrevious() { if (Hub._state.value.source?.isAir() != true) Hub.prev() }

    override fun play() {
        // A radio that is not playing is restarted through Hub.playRadio, and super.play is not
        // called.
        if (radio() && !Hub.player.isPlaying) Hub.playRadio() else super.play()
    }
}
