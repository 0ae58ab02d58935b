/*
 * Snapshot of playback that Hub publishes; each start builds a fresh one, smaller updates use
 * copy.
 */
package ru.dravitix.app.player

import ru.dravitix.app.net.RadioNow
import ru.dravitix.app.net.Track

data class HubState(
    val source: Source? = null,
    val track: Track? = null,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val radio: RadioNow? = null,
)
