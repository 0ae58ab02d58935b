/*
 * Click callback that calls the CoroutineScope-receiver topListPlay with rows, queue and its
 * index, without launching a coroutine itself.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.CoroutineScope

class TopRowPlayClick(
    val index: Int,
    val scope: CoroutineScope,
    val rows: List<TopRow>,
    val queue: String,
) : () -> Unit {
    override fun invoke() {
        scope.topListPlay(rows, queue, index)
    }
}
