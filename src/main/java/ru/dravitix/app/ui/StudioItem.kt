/*
 * Renders an icon-less settings row that, on tap, starts an ACTION_VIEW intent for the web clip
 * studio page of this song id.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Клип-студия на сайте — открывается во внешнем браузере. */
internal class StudioItem(
    private val context: Context,
    private val id: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val onOpen = remember(context, id) {
            {
                // The song id becomes the id query parameter; for example, id 7 gives
                // clip.html?id=7.
                val url = "https://musicsite.example/clip.html?id=$id"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        Setting(
            null, "Клип-студия на сайте",
            "все дизайны и форматы — в браузере",
            onClick = onOpen,
        )
    }
}
