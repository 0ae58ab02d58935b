/*
 * Renders a settings row that, when tapped, hands Qr.show the song's relative path and its title.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.dravitix.app.net.MyTrack

/** QR-код песни: ведёт на страницу песни. */
internal class QrItem(
    private val id: Int,
    private val track: MyTrack,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // For id 42 the path is "/t/42"; keying on track too means a changed title rebuilds the
        // callback.
        val onShow = remember(id, track) { { Qr.show("/t/$id", track.t.title) } }
        Setting(
            Icons.Filled.QrCode2, "QR-код песни",
            "показать соседу — откроет страницу песни",
            onClick = onShow,
        )
    }
}
