/*
 * Holds a disc scene's spec and live flag so callers can invoke it with just the string, which is
 * forwarded to DiscScene.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DiscSceneContent(
    private val sp: SpecLive,
    private val live: Boolean,
) {
    @Composable
    operator fun invoke(s: String) {
        // The modifiers fill the available height and force a square, so width always equals
        // height.
        DiscScene(sp, s, live, Modifier.fillMaxHeight().aspectRatio(1f))
    }
}
