package ru.dravitix.app.player

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's audio output: Robolectric's AudioTrack counts every written frame as played at once;
 * here the head moves with the (fake) clock while playing, as a device's output would.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var since = -1L
    private var playedMs = 0L

    private fun played() = playedMs + if (since >= 0) SystemClock.uptimeMillis() - since else 0L

    @Implementation override fun play() { super.play(); if (since < 0) since = SystemClock.uptimeMillis() }

    @Implementation fun pause() {
        playedMs = played(); since = -1
        Shadow.directlyOn<Any?, AudioTrack>(track, AudioTrack::class.java, "pause")
    }

    @Implementation override fun flush() {
        super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.uptimeMillis()
    }

    @Implementation override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), played() * track.sampleRate / 1000).toInt()
}
