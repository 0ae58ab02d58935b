/*
 * Wraps the viewer state as a callback that passes each chosen id to chatScreenSetViewer.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

internal class SetViewer(
    private val viewer: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        chatScreenSetViewer(viewer, id)
    }
}
