package ru.dravitix.app.ui

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

/** Голос за трек. */
suspend fun voteTrack(track: Track) { Library.vote(track.id); }
