/*
 * Renders a lazy-list settings row whose tap navigates to the Clip screen for the constructor's
 * song id.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Клип для соцсетей: открывает экран Clip для этой песни. */
internal class ClipItem(
    private val id: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on id, so the same click lambda is reused across recompositions until the id
        // changes.
        val onOpen = remember(id) { { Nav.open(Screen.Clip(id)) } }
        Setting(
            Icons.Filled.Movie,
            "Клип для соцсетей",
            "9:16 · «Диск» · хук с припева — собрать на телефоне",
            onClick = onOpen,
        )
    }
}
