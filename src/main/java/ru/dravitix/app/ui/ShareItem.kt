/*
 * Renders a settings row that shows the song's public link as its subtitle. On tap it opens the
 * Android share chooser with the title and link as plain text.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.dravitix.app.net.MyTrack

/** Share sheet ссылки на песню. */
internal class ShareItem(
    private val id: Int,
    private val context: Context,
    private val track: MyTrack,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val url = "https://musicsite.example/t/$id"
        // The lambda rebuilds the link from id itself rather than capturing url, so both must be
        // kept in step.
        val onShare = remember(context, track, id) {
            {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The title and link go on separate lines; for id 7, the title, a newline,
                    // then the link ending in /t/7.
                    putExtra(Intent.EXTRA_TEXT, "${track.t.title}\nhttps://musicsite.example/t/$id")
                }
                context.startActivity(Intent.createChooser(send, "Поделиться"))
            }
        }
        Setting(Icons.Filled.Share, "Поделиться ссылкой", url, onClick = onShare)
    }
}
