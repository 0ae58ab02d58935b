package ru.dravitix.app.ui

import kotlinx.coroutines.CoroutineScope

class TopRowPlayClick(
    val index: Int,
    val scope: CoroutineScope,
    val rows: List<TopRow>,
    val queue: String,
) : () -> Unit {
    override fun invoke() {
        // Unlike the action buttons, this overload takes scope and is called without launch.
        topListPlay(scope, rows, queue, index)
    }
}
