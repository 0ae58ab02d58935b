/*
 * Fetches the coin state on each load() call and publishes it to coinDelegate.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.Coin

internal class CoinLoader(private val coinDelegate: MutableState<Coin?>) {
    suspend fun load() {
        // On any failure the previous value stays.
        runCatching { Author.coin() }.onSuccess { coinDelegate.value = it }
    }
}
