/*
 * Click callback that starts a coroutine. The catalog request runs before the track lookup, and if
 * Library.track returns null, no sheet opens.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.dravitix.app.net.Library

class TopRowScanClick(
    val scope: CoroutineScope,
    val row: TopRow,
) : () -> Unit {
    override fun invoke() {
        // Подтянуть каталог (ошибку игнорируем) и открыть меню трека.
        scope.launch {
            runCatching { Library.catalog() }
            Library.track(row.id)?.let { TrackSheet.show(it) }
        }
    }
}
