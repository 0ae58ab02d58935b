package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Диалог QR можно открыть из любого места UI через [Qr.show].
 */
object Qr {
    /**
     * Null means closed; a later show replaces any pending pair.
     */
    val open = MutableStateFlow<Pair<String, String>?>(null) // (api-путь, подпись)
    fun show(path: String, title: String) { open.value = path to title }
}
